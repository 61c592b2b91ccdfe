/*
 * Mutable data holder for one drawer row, read field by field by DrawerMenuAdapter. An iconRes of
 * -1 means no icon, a null title marks a divider row, and index is matched against the selected
 * index.
 */
package app.drawer;

public class MenuItem2 {
        public String title;
        public String subTitle;
        public String extraText;
        public int iconRes;
        public boolean dimmed = false;
        public int index;
        public boolean hideIcon;

        public MenuItem2(String title, int iconRes, String extraText, boolean hideIcon){
            // Items built this way get index -1 and are never highlighted as selected.
            this(-1, title, iconRes, extraText, hideIcon);
        }

        public MenuItem2(int index, String title, int iconRes, String extraText, boolean hideIcon) {
            this.index = index;
            this.title = title;
            this.iconRes = iconRes;
            this.extraText = extraText;
            this.hideIcon = hideIcon;
        }

        /**
         * Fully specified row; dimmed rows show grey titles and are reported without closing the
         * drawer.
         */
        public MenuItem2(int index, String title, String subTitle, int iconRes, String extraText, boolean dimmed, Object o, boolean hideIcon) {
            this.index = index;
            this.title = title;
            this.subTitle = subTitle;
            this.iconRes = iconRes;
            this.extraText = extraText;
            this.dimmed = dimmed;
            this.hideIcon = hideIcon;

        }
}
