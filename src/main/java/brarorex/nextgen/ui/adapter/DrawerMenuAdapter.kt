/*
 * Feeds navigation drawer rows to a list view through BaseAdapter, using a mutable list of
 * DrawerMenuItem from the caller, such as the eleven entries built by createDefaultMenuItems.
 * getView reuses recycled rows through a ViewHolder kept in the view tag. It draws the icon,
 * title, enabled state and badge of the item at that position. updateItem swaps one entry in the
 * same list and asks the list view to redraw.
 */
package brarorex.nextgen.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import brarorex.nextgen.R

/**
 * Adapter for navigation drawer menu items.
 */
class DrawerMenuAdapter(
    private val context: Context,
    private val menuItems: MutableList<DrawerMenuItem>
) : BaseAdapter() {

    /**
     * Holds the row's child views, so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder(
        val icon: ImageView,
        val title: TextView,
        val badge: TextView
    )

    /**
     * id is a menu resource id, not a position. When isEnabled is false, the icon and title drop
     * to half opacity, and a badgeCount above zero shows a badge.
     */
    data class DrawerMenuItem(
        val id: Int,
        val title: String,
        val iconResId: Int,
        val isEnabled: Boolean = true,
        val badgeCount: Int = 0
    )

    companion object {
        /**
         * Builds a new list on each call, with titles taken from the given context's strings, so
         * they follow that context's current locale. Every entry is enabled and has no badge. The
         * one-click-trade entry uses the locked title and the lock icon, and profile and manage
         * accounts share one icon.
         */
        fun createDefaultMenuItems(context: Context): MutableList<DrawerMenuItem> {
            return mutableListOf(
                DrawerMenuItem(
                    id = R.id.menu_profile,
                    title = context.getString(R.string.menu_profile),
                    iconResId = R.drawable.ic_accounts
                ),
                DrawerMenuItem(
                    id = R.id.menu_manage_accounts,
                    title = context.getString(R.string.menu_manage_accounts),
                    iconResId = R.drawable.ic_accounts
                ),
                DrawerMenuItem(
                    id = R.id.menu_one_click_trade,
                    title = context.getString(R.string.menu_one_click_trade_locked),
                    iconResId = R.drawable.ic_lock
                ),
                DrawerMenuItem(
                    id = R.id.menu_open_demo,
                    title = context.getString(R.string.menu_open_demo),
                    iconResId = R.drawable.ic_demo
                ),
                DrawerMenuItem(
                    id = R.id.menu_change_password,
                    title = context.getString(R.string.menu_change_password),
                    iconResId = R.drawable.ic_password
                ),
                DrawerMenuItem(
                    id = R.id.menu_trades,
                    title = context.getString(R.string.menu_trades),
                    iconResId = R.drawable.ic_trade
                ),
                DrawerMenuItem(
                    id = R.id.menu_history,
                    title = context.getString(R.string.menu_history),
                    iconResId = R.drawable.ic_history
                ),
                DrawerMenuItem(
                    id = R.id.menu_journal,
                    title = context.getString(R.string.menu_journal),
                    iconResId = R.drawable.ic_journal
                ),
                DrawerMenuItem(
                    id = R.id.menu_about,
                    title = context.getString(R.string.menu_about),
                    iconResId = R.drawable.ic_about
                ),
                DrawerMenuItem(
                    id = R.id.menu_mailbox,
                    title = context.getString(R.string.menu_mailbox),
                    iconResId = R.drawable.ic_mailbox
                ),
                DrawerMenuItem(
                    id = R.id.menu_language,
                    title = context.getString(R.string.menu_language),
                    iconResId = R.drawable.ic_language
                )
            )
        }
    }

    override fun getCount(): Int = menuItems.size
    override fun getItem(position: Int): Any = menuItems[position]
    /**
     * Ids are positions, so an item's id changes when items move.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: ViewHolder
        var view = convertView

        if (view == null) {
            // The row is inflated against parent to get layout params but is not attached, because
            // the list view adds it.
            view = LayoutInflater.from(context).inflate(R.layout.item_navigation_drawer, parent, false)
            holder = ViewHolder(
                icon = view.findViewById(R.id.drawer_item_icon),
                title = view.findViewById(R.id.drawer_item_title),
                badge = view.findViewById(R.id.drawer_item_badge)
            )
            view.tag = holder
        } else {
            // A recycled view came from this adapter, so its tag holds a ViewHolder.
            holder = view.tag as ViewHolder
        }

        val item = menuItems[position]
        holder.icon.apply {
            setImageResource(item.iconResId)
            // isEnabled and alpha are set on every bind, so a recycled row does not keep the state
            // of the item it showed before.
            isEnabled = item.isEnabled
            alpha = if (item.isEnabled) 1.0f else 0.5f
        }
        holder.title.apply {
            text = item.title
            isEnabled = item.isEnabled
            alpha = if (item.isEnabled) 1.0f else 0.5f
        }

        holder.badge.apply {
            if (item.badgeCount > 0) {
                // Counts are capped for display: 7 shows "7" and 150 shows "99+". Zero or less
                // hides the badge.
                text = if (item.badgeCount > 99) "99+" else item.badgeCount.toString()
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Replaces the menu item at the given position and notifies adapter.
     */
    fun updateItem(position: Int, newItem: DrawerMenuItem) {
        // Positions outside the list are ignored without notice. A valid position is written into
        // the shared list and the whole menu is redrawn.
        if (position in 0 until menuItems.size) {
            menuItems[position] = newItem
            notifyDataSetChanged()
        }
    }
}
