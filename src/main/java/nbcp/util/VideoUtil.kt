/*
 * Saves the frame at index 5 (the sixth frame) of a video as a JPEG in targetLogoFile and returns
 * an empty string.
 */
package nbcp.util

import java.io.File
import javax.imageio.ImageIO
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

object VideoUtil {
    fun getVideoLogo(videoFile: File, targetLogoFile: File): String {
        FFmpegFrameGrabber(videoFile).use { ff ->
            ff.start()
            //总帧数
            val totalFrames = ff.lengthInFrames
            var i = -1
            // i starts at -1 and rises before each grab, so the first frame is index 0. A video
            // with fewer than six frames writes nothing.
            while (i <= totalFrames) {
                i++
                val f = ff.grabImage() ?: break
                if (i == 5) {
                    //截取索引为5的帧
                    val bi = Java2DFrameConverter().getBufferedImage(f)
                    ImageIO.write(bi, "jpg", targetLogoFile)
                    // The use block still closes the grabber on this early return.
                    return ""
                }
            }
            ff.stop()
        }

        return ""
    }
}
