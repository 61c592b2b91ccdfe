package tellh.com.recyclertreeview_lib;

/**
 * Stand-in (RecyclerTreeView, not served by any registry): content of a tree row, which names the
 * layout its row is inflated from.
 */
public interface LayoutItemType {
    int getLayoutId();
}
