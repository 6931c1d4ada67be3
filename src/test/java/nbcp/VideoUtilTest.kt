/*
 * Builds small MPEG-4 videos of solid-color frames with JavaCV and checks VideoUtil.getVideoLogo.
 * With eight frames, the cover is written at the video's 64x48 size in the sixth frame's color.
 * With five frames, no cover file appears.
 */
package nbcp

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import nbcp.util.VideoUtil
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Java2DFrameConverter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VideoUtilTest {
    @TempDir
    lateinit var dir: File

    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE, Color.BLACK)

    /**
     * Writes one 64x48 frame per color at 10 fps; take caps the count at the eight listed colors.
     */
    private fun video(frames: Int): File {
        val file = File(dir, "v$frames.mp4")
        FFmpegFrameRecorder(file, 64, 48).use { recorder ->
            recorder.videoCodec = avcodec.AV_CODEC_ID_MPEG4
            recorder.frameRate = 10.0
            recorder.videoQuality = 1.0
            recorder.start()
            colors.take(frames).forEach { color ->
                val image = BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR)
                image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 48); dispose() }
                recorder.record(Java2DFrameConverter().convert(image))
            }
        }
        return file
    }

    @Test
    fun coverIsTheSixthFrame() {
        val logo = File(dir, "logo.jpg")
        VideoUtil.getVideoLogo(video(8), logo)
        val image = ImageIO.read(logo)
        assertEquals(64 to 48, image.width to image.height)
        // Samples the center pixel, far from any edge artifacts.
        val pixel = Color(image.getRGB(32, 24))
        // colors[5] is the sixth frame, MAGENTA.
        val expected = colors[5]
        // Each channel may differ by up to 40, allowing for lossy MPEG-4 and JPEG encoding.
        assertTrue(
            listOf(pixel.red - expected.red, pixel.green - expected.green, pixel.blue - expected.blue).all { it in -40..40 },
            pixel.toString()
        )
    }

    @Test
    fun videoOfFewerThanSixFramesLeavesNoFile() {
        val logo = File(dir, "logo.jpg")
        VideoUtil.getVideoLogo(video(5), logo)
        // Five frames fall short of a sixth, so no file is created.
        assertFalse(logo.exists())
    }
}
