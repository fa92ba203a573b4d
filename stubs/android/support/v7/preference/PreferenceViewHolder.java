/*
 * Stand-in for preference-v7's PreferenceViewHolder, which no registry reached here serves: the holder
 * of a bound preference's view, finding its child views.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
