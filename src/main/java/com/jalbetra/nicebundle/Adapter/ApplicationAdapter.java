/*
 * Shows a list of Application entries in a RecyclerView, one inflated item_list row each, with a
 * row number, a name-and-version label and an install button. The caller passes the list and an
 * ApplicationClickListener to the constructor, and each bind wires that row's button to the
 * listener with the row position.
 */
package com.jalbetra.nicebundle.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbetra.nicebundle.Model.Application;
import com.jalbetra.nicebundle.R;

import java.util.ArrayList;

public class ApplicationAdapter extends RecyclerView.Adapter<ApplicationAdapter.CustomViewHolder> {

    private ArrayList<Application> mList;
    public ApplicationClickListener applicationClickListener;



    /**
     * Callback for install taps; position is the bound row index, so it indexes the same list that
     * was given to the constructor.
     */
    public interface ApplicationClickListener{
        void itemClickListener(View view, int position);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder{
        protected TextView id;
        protected TextView fileName;
        protected Button btnInstall;


        public CustomViewHolder(View view) {
            super(view);

            this.id = view.findViewById(R.id.id_listItem);
            this.fileName = view.findViewById(R.id.fileName);
            this.btnInstall = view.findViewById(R.id.btn_install);





        }


    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show up on the next
     * bind.
     */
    public ApplicationAdapter(ArrayList<Application> list, ApplicationClickListener applicationClickListener ) {
        this.mList = list;
        this.applicationClickListener = applicationClickListener;

    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list,parent,false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        // The row number is 1-based: position 0 displays 1.
        holder.id.setText(String.valueOf(position+1));
        holder.fileName.setText(mList.get(position).getFileName() + "(" + mList.get(position).getFileVersion() +")");

        holder.btnInstall.setOnClickListener(new View.OnClickListener() {                       //버튼 리스너 등록
            @Override
            public void onClick(View v) {
                applicationClickListener.itemClickListener(v,position);
            }
        });


    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view instead of a NullPointerException.
        return (null != mList ? mList.size() : 0);
    }
}
