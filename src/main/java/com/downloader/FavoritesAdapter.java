/*
 * Shows the records of a FavoritesManager as rows, each with its trimmed title and either its own
 * icon resource or a default image with the title's first letter. In selection mode every row
 * shows a delete icon; after the user confirms, it removes the record and the row. Outside
 * selection mode, a tap on the row is passed to the FavoriteListener.
 */
package com.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import downloader.smalltool.com.downloader.R;

public class FavoritesAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private FavoritesManager favoritesList;
    private boolean selectionMode;
    private FavoriteListener listener;

    public FavoritesAdapter(Activity activity, FavoritesManager favoritesList) {
        this.inflater = LayoutInflater.from(activity);
        this.favoritesList = favoritesList;
    }

    public FavoriteViewHolder createFavoriteHolder(ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(inflater.inflate(R.layout.item_home_favorites, parent, false));
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return favoritesList.getFavoriteCount();
    }

    public void bindFavoriteHolder(final FavoriteViewHolder holder, int position) {
        final TaskRecord favorite = favoritesList.getFavorite(position);
        // The title is trimmed before use, so the letter below comes from the first non-blank
        // character.
        String name = favorite.getTitle().trim();
        holder.nameText.setText(name);
        int drawable = favorite.getIcon();
        // A negative icon value means the record has no icon resource: a title " news" becomes
        // "news" and shows "N" over the default image, while an empty title shows no letter.
        if (drawable < 0) {
            holder.icon.setImageResource(R.drawable.selector_default);
            if (name.length() > 0) {
                holder.letterText.setText(name.substring(0, 1).toUpperCase());
            } else {
                holder.letterText.setText("");
            }
        } else {
            // The letter is cleared here because a recycled holder may still show one from an
            // earlier row.
            holder.icon.setImageResource(drawable);
            holder.letterText.setText("");
        }
        if (selectionMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(inflater.getContext())
                            .setTitle(R.string.delete_sure)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // The record captured at bind time is removed first.
                                            // The removal is then announced at the holder's
                                            // current adapter position, which stays correct even
                                            // if rows have moved since this bind.
                                            favoritesList.removeFavorite(favorite);
                                            notifyItemRemoved(holder.getAdapterPosition());
                                        }
                                    }).show();
                }
            });
            // The row tap is cleared, so in selection mode only the delete icon reacts.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFavoriteClick(favorite);
                    }
                }
            });
        }
    }

    /**
     * Only a real change rebinds the rows, so repeated calls with the same value do nothing.
     */
    public void setSelectionMode(boolean value) {
        if (selectionMode != value) {
            selectionMode = value;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFavoriteHolder((FavoriteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFavoriteHolder(parent, viewType);
    }

    public interface FavoriteListener {
        /**
         * Called with the bound record when a row is tapped outside selection mode.
         */
        void onFavoriteClick(TaskRecord favorite);
    }

    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView deleteIcon;
        TextView nameText;
        TextView letterText;

        FavoriteViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.iv_favorites);
            this.deleteIcon = (ImageView) itemView.findViewById(R.id.ic_delect);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_name);
            this.letterText = (TextView) itemView.findViewById(R.id.tv_favorites);
        }
    }
}
