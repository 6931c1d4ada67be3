package nbcp.model

/**
 * An uploaded file's record; url is the file's path under server.upload.path.
 */
data class Annex(var id: String = "", var url: String? = null)

interface IUploadFileDbService {
    fun queryById(id: String): Annex?
}
