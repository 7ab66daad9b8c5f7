/*
 * Declares the one server call: a form-encoded POST to /myNiceBundleApp where each fields entry
 * becomes a form field, returning the raw response body.
 */
package com.jalbetra.nicebundle.Util;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface RetrofitService {

    @FormUrlEncoded
    @POST("/myNiceBundleApp")
    Call<ResponseBody> postFileList(@Header("Content-Type") String contentType, @FieldMap HashMap<String, Object> fields);


}
