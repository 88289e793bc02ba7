package app.ui

/**
 * One entry of the more-apps grid. The image is the icon's path: the name of a bundled drawable
 * when offline, otherwise an address.
 */
class MoreApplicationImgItm {
    private var image = ""
    private var itemTitle = ""
    private var storeUrl = ""
    private var offline = false

    val title: String get() = itemTitle
    val iconPath: String get() = image
    val isLocalIcon: Boolean get() = offline

    fun setImage(image: String) {
        this.image = image
    }

    fun setTitle(title: String) {
        itemTitle = title
    }

    fun setPlayStoreUrl(url: String) {
        storeUrl = url
    }

    fun setOffline(offline: Boolean) {
        this.offline = offline
    }

    fun getPlayStoreUrl(): String = storeUrl
}
