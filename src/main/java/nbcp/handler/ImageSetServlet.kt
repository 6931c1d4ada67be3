/*
 * Serves a resized image for GET requests. The image is named either by a URL-encoded path or by
 * an id looked up in the upload-file store, and width and height must both be positive. The
 * resolved file must lie inside the upload directory. It is then scaled into a memory buffer, and
 * a content type is looked up from the value the scaler returns.
 */
package nbcp.handler

import java.io.ByteArrayOutputStream
import java.io.File

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import nbcp.base.extend.AsString
import nbcp.base.extend.AsInt
import nbcp.base.extend.hasValue
import nbcp.base.utils.ImageUtil
import nbcp.base.utils.JsUtil
import nbcp.base.utils.MyUtil
import nbcp.base.utils.SpringUtil
import nbcp.comm.ApiResult
import nbcp.comm.OpenAction
import nbcp.db.DatabaseEnum
import nbcp.db.mongo.service.UploadFileMongoService
import nbcp.db.mysql.service.UploadFileMysqlService
import nbcp.model.IUploadFileDbService
import nbcp.web.WriteTextValue
import nbcp.web.findParameterValue

import org.springframework.beans.factory.annotation.Value

@OpenAction
@WebServlet(urlPatterns = ["/image/dynamic"])
class ImageSetServlet : HttpServlet() {

    @Value("\${server.upload.path:}")
    private var uploadPath = "";

    @Value("\${server.upload.dbType:Mongo}")
    private var dbType = "Mongo";

    /**
     * Resolved on first use: a dbType equal to "Mongo" in any letter case picks the Mongo service,
     * and any other value picks the MySQL one.
     */
    private val dbService: IUploadFileDbService by lazy {
        if (dbType.equals(DatabaseEnum.Mongo.toString(), true)) {
            SpringUtil.context.getBean(UploadFileMongoService::class.java)
        } else {
            SpringUtil.context.getBean(UploadFileMysqlService::class.java)
        }
    }

    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        var id = findParameterValue(request, "id").AsString()
        var url = findParameterValue(request, "url").AsString();
        var width = findParameterValue(request, "width").AsInt()
        var height = findParameterValue(request, "height").AsInt()

        if (url.hasValue) {
            url = JsUtil.decodeURIComponent(url)
        }

        // The size is checked before the source, so a bad size fails even when id or url is given.
        if (width <= 0 || height <= 0) {
            response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            WriteTextValue(response, "参数不正确");
            return;
        }

        if (id.isNullOrEmpty()) {
            if (url.isNullOrEmpty()) {
                response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                WriteTextValue(response, "参数不正确");
                return;
            }
        }

        // A non-empty url wins, and the id is queried only when url is empty. A missing record, or
        // one without a url, throws instead of writing the error text.
        if (url.isNullOrEmpty()) {
            var annex = dbService.queryById(id);
            if (annex == null) {
                throw RuntimeException("找不到数据")
            }

            url = annex.url ?: throw RuntimeException("找不到数据");
        }


        // The url is appended as text, so upload path /data and url /a.png give /data/a.png.
        // Normalizing collapses "..", so /../x.png lands outside and is rejected.
        val basePath = File(uploadPath).absoluteFile.toPath().normalize()
        val imageFile = File(uploadPath + url).absoluteFile.toPath().normalize()
        if (imageFile == basePath || !imageFile.startsWith(basePath)) {
            response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            WriteTextValue(response, "参数不正确");
            return;
        }

        // The image is held back until its content type is set: writing commits the response.
        val image = ByteArrayOutputStream()
        var ret = ImageUtil.zoomImageScale(imageFile.toFile().inputStream().buffered(), image, width, height);
        // A non-empty msg means scaling failed, and the message is sent with the default status.
        if (ret.msg.hasValue) {
            WriteTextValue(response, ret.msg);
            return;
        }

        // If no key matches the lowercased value, no content type is set, but the bytes are still
        // written.
        val contentType = MyUtil.mimeLists.filterKeys { it == ret.data!!.toLowerCase() }.values.firstOrNull()

        if (contentType != null) {
            response.contentType = contentType
        }
        response.outputStream.write(image.toByteArray())
    }
}
