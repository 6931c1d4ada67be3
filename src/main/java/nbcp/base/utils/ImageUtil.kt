package nbcp.base.utils

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.InputStream
import java.io.OutputStream
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import nbcp.comm.ApiResult

object ImageUtil {
    /**
     * Scales the image to fit inside width x height, keeping its aspect ratio, and writes it to output
     * in the source's format; data is that format's name. Input that is not an image writes nothing.
     */
    fun zoomImageScale(input: InputStream, output: OutputStream, width: Int, height: Int): ApiResult<String> {
        ImageIO.createImageInputStream(input).use { stream ->
            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                ?: return ApiResult("文件不是图片")
            reader.input = stream
            val format = reader.formatName.lowercase()
            val source = reader.read(0)
            reader.dispose()

            val scale = min(width.toDouble() / source.width, height.toDouble() / source.height)
            val w = max(1, (source.width * scale).toInt())
            val h = max(1, (source.height * scale).toInt())
            val type = if (source.colorModel.hasAlpha()) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
            val target = BufferedImage(w, h, type)
            val g = target.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(source, 0, 0, w, h, null)
            g.dispose()

            ImageIO.write(target, format, output)
            return ApiResult(data = format)
        }
    }
}
