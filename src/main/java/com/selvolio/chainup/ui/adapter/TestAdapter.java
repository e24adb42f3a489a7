/*
 * Empty RecyclerView adapter: it reports zero items, so RecyclerView has nothing to create or
 * bind, and its holder only passes the view to the base constructor.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.MyViewHolder> {
    @Override
    public void onBindViewHolder(@NonNull TestAdapter.MyViewHolder holder, int position) {

    }

    @NonNull
    @Override
    public TestAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View view) {
            super(view);

        }
    }

}
