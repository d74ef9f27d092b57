/*
 * Binds a list of strings to buttons in a RecyclerView, inflating dance_item_black for each row.
 * Taps and long presses are forwarded with the row's position and text to two optional listeners;
 * a null listener simply ignores that gesture.
 */
package com.tellavan.wonder_ai.dialog.ShareActionDialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavan.wonderai.R;

import java.util.List;

public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> {

    /**
     * Held by reference, not copied; callers that change it must notify the adapter, or
     * getItemCount and the bound buttons will disagree.
     */
    private List<String> data;
    private OnItemClickListener listener;
    private OnItemLongClickListener listener_long;

    public interface OnItemClickListener {
        void onItemClick(int position, String text);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(int position, String text);
    }

    public ButtonAdapter(List<String> data, OnItemClickListener listener, OnItemLongClickListener listener_long) {
        this.data = data;
        this.listener = listener;
        this.listener_long = listener_long;
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dance_item_black, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        String text = data.get(position);
        holder.button.setText(text);
        // The position and text are captured when the row is bound, so a callback reports the item
        // as it was at the last bind.
        holder.button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position, text);
            }
        });
        holder.button.setOnLongClickListener(v -> {
            if (listener_long != null) {
                listener_long.onItemLongClick(position, text);
            }
            // Returning true consumes the long press even when no listener is set, so a normal
            // click does not also fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the button with id btnItem so that rebinding a recycled row avoids another
     * findViewById.
     */
    static class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button button;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btnItem);
        }
    }
}
