/*
 * Builds a new RetrofitService on every call, with an OkHttp client, a Gson converter and
 * GlobalApplication.URL as the base URL. The client's logging interceptor records full request and
 * response bodies in debug builds and nothing otherwise.
 */
package com.jalbetra.nicebundle.Util;

import com.jalbetra.nicebundle.GlobalApplication;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitConnectionAPI {
    public static RetrofitService setConnect() {
        // 로깅담당: 디버그 빌드에서만 요청/응답 기록
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(GlobalApplication.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();

        // Appears only when DEBUG is set, because Dlog checks it.
        Dlog.e("API 요청 시작");

        return new Retrofit.Builder()
                .baseUrl(GlobalApplication.URL) // 서버 URL 설정(베이스)
                .addConverterFactory(GsonConverterFactory.create()) // 데이터 파싱을 위한 컨버터
                .client(client)
                .build().create(RetrofitService.class); // 엔드포인트를 이용해서 RetrofitService 생성
    }
}
