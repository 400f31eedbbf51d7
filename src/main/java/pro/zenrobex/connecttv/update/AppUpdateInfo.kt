package pro.zenrobex.connecttv.update

/** The server's update manifest (/app/api/version-tv). */
data class AppUpdateInfo(
    val sha256: String,
    val size: Long,
    val mtime: Long,
    val downloadUrl: String,
)
