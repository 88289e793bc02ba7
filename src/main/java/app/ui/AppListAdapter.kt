/*
 * Binds a list of MoreApplicationImgItm entries to rows inflated from the given layout, showing
 * each entry's title and icon. Rows are recycled through a ViewHolder kept in the row's tag, so
 * the child lookups run only when a row is first inflated. An icon comes either from a drawable
 * bundled with the app, found by its resource name, or from a path that Picasso loads with its
 * NO_CACHE network policy.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belveren.kidsmathpuzzle.R
import com.squareup.picasso.Picasso
import java.util.ArrayList

class AppListAdapter(
  context: Context,
  private val layoutResId: Int,
  private val items: ArrayList<MoreApplicationImgItm>) : ArrayAdapter<MoreApplicationImgItm>(context, layoutResId, items)
{
    private val resources: Resources = context.resources

    /**
     * Holds the row's title and icon views so that a recycled row can be filled without calling
     * findViewById again.
     */
    class ViewHolder {
        var titleView: TextView? = null
        var iconView: ImageView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var view = convertView
        val viewHolder: ViewHolder
        // The list passes a null convertView when it has no row to recycle; the new holder is
        // stored as the tag, and the else branch reads it back for reused rows.
        if (view == null) {
            // The cast requires the adapter to be constructed with an Activity context.
            val li = (context as Activity).layoutInflater
            view = li.inflate(layoutResId, parent, false)
            viewHolder = ViewHolder()
            viewHolder.titleView = view.findViewById<TextView>(R.id.title)
            viewHolder.iconView = view.findViewById<ImageView>(R.id.icon)
            view.setTag(viewHolder)
        } else {
            viewHolder = view.tag as ViewHolder
        }

        val singleItem = items[position]
        viewHolder.titleView?.text = singleItem.title
        if (singleItem.isLocalIcon)
        {
            // The icon is the name of a drawable bundled with the app
            val resName = singleItem.iconPath
            // getIdentifier looks the name up among this package's drawables and returns 0 when no
            // drawable has that name.
            val resId = resources.getIdentifier(resName, "drawable", context.packageName)
            viewHolder.iconView!!.setImageDrawable(ContextCompat.getDrawable(context, resId))
        }
        else
        {
            Picasso.get().load(singleItem.iconPath)
              .networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE).into(viewHolder.iconView)
        }
        return view
    }
} //end appListAdapter
