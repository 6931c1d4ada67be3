package nbcp.base.utils

object MyUtil {
    /**
     * File extension to MIME type, for the formats ImageIO writes.
     */
    val mimeLists = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "bmp" to "image/bmp"
    )
}
