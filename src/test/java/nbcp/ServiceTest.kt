/*
 * Runs the whole application on a random port against an in-memory MongoDB and a temporary upload
 * folder, driving it over HTTP with TestRestTemplate. EchoController reports what the wrapped
 * request sees, so tests can check how body, query, headers and cookies are merged. Other tests
 * cover the /ajax/group batch endpoint and the /image/dynamic scaler, including its error answers.
 * The nested class restarts with server.upload.dbType=Mysql to read records from a SQL table.
 */
package nbcp

import com.fasterxml.jackson.module.kotlin.readValue
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import javax.imageio.ImageIO
import nbcp.comm.MyJson
import nbcp.web.HttpContext
import nbcp.web.MyHttpRequestWrapper
import org.bson.Document
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Shows what the wrapped request of HttpContext holds.
 */
@RestController
class EchoController {
    /**
     * There is no method restriction, so both GET and POST from the group tests reach it.
     */
    @RequestMapping("/echo")
    fun echo(): Map<String, Any?> {
        // The cast holds only because HttpContextFilter installs a MyHttpRequestWrapper for every
        // request.
        val request = HttpContext.request as MyHttpRequestWrapper
        // "again" reads the reader after the wrapper has parsed the body, so it shows whether the
        // body can be read twice.
        return mapOf(
            "json" to request.json,
            "values" to listOf("v", "w", "h").map { request.getValue(it) },
            "cookie" to request.getCookie("c"),
            "again" to request.reader.readText(),
            "hasRquest" to HttpContext.hasRquest
        )
    }
}

/**
 * The 1KB limit keeps the oversized-body test small, and include-message=always puts the exception
 * message into the error body that test checks.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["server.tomcat.max-http-form-post-size=1KB", "server.error.include-message=always"]
)
class ServiceTest {
    companion object {
        /**
         * Bound to a free port when the class loads; properties then points Spring at that port
         * before the context starts.
         */
        private val mongo = MongoServer(MemoryBackend()).bind()
        /**
         * Fixtures are a 400x200 PNG, a 300x600 JPEG and a text file that is not an image.
         */
        private val upload = Files.createTempDirectory("upload").toFile().also {
            ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", File(it, "b.png"))
            ImageIO.write(BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "jpg", File(it, "c.jpg"))
            File(it, "t.txt").writeText("no image")
        }

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("spring.data.mongodb.uri") { "mongodb://localhost:${mongo.port}/test" }
            registry.add("server.upload.path") { upload.path }
        }
    }

    @LocalServerPort
    var port = 0

    @Autowired
    lateinit var rest: TestRestTemplate

    /**
     * Every post sends cookie c=cv, and header h only when one is given.
     */
    private fun post(path: String, body: String, contentType: String = "application/json", header: String = "") =
        rest.postForEntity(path, HttpEntity(body, HttpHeaders().apply {
            set("Content-Type", contentType)
            set("Cookie", "c=cv")
            if (header.isNotEmpty()) set("h", header)
        }), String::class.java)

    private fun json(response: ResponseEntity<String>): Map<String, Any?> = MyJson.readValue(response.body!!)

    @Test
    fun wrapperReadsBodyQueryHeaderAndCookie() {
        val body = """{"v":"j","w":2,"n":{"a":1}}"""
        val echo = json(post("/echo?v=q", body, header = "hv"))
        assertEquals(mapOf("v" to "j", "w" to 2, "n" to mapOf("a" to 1)), echo["json"])
        // The body's "v" wins over the query's v=q, the numeric w comes back as "2", and h comes
        // from the header.
        assertEquals(listOf("q", "2", "hv"), echo["values"])
        assertEquals("cv", echo["cookie"])
        assertEquals(body, echo["again"])

        val form = json(post("/echo", "a[b][c]=1&x=2", "application/x-www-form-urlencoded"))
        // Bracketed form keys nest: a[b][c]=1 becomes {a:{b:{c:"1"}}}, and values stay strings.
        assertEquals(mapOf("a" to mapOf("b" to mapOf("c" to "1")), "x" to "2"), form["json"])
        // An octet-stream body is left unread, so the reader still returns "raw".
        assertEquals("raw", json(post("/echo", "raw", "application/octet-stream"))["again"])
    }

    @Test
    fun bodyOverTheLimitFails() {
        // 600 copies of "{}" plus two brackets make 1202 bytes, over the 1024-byte limit.
        val response = post("/ajax/group", "[" + "{}".repeat(600) + "]")
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.statusCode)
        assertTrue(response.body!!.contains("请求体超过1024!"), response.body)
    }

    @Test
    fun httpContextHoldsTheRequestOnlyDuringIt() {
        // True while the request runs, but false on the test thread afterwards.
        assertEquals(true, json(rest.getForEntity("/echo", String::class.java))["hasRquest"])
        assertFalse(HttpContext.hasRquest)
    }

    /**
     * Posts a JSON array of request descriptions and parses the list of results.
     */
    private fun group(items: String): List<Map<String, Any?>> = MyJson.readValue(post("/ajax/group", items).body!!)

    @Test
    fun groupAnswersEachRequestInOrder() {
        val echo = "http://localhost:$port/echo"
        // The second item names no method, yet its json reaches echo as the body; the third is
        // sent as form fields.
        val ret = group(
            """[{"url":"$echo?v=1","method":"get"},{"url":"$echo","json":{"w":"p"}},
               {"url":"$echo","json":{"x":"f"},"contentType":"application/x-www-form-urlencoded"}]"""
        )
        assertEquals(listOf(200, 200, 200), ret.map { it["status"] })
        // The header is looked up under the lower-case key "content-type".
        assertTrue((ret[0]["header"] as Map<*, *>)["content-type"].toString().startsWith("application/json"))
        val bodies = ret.map { MyJson.readValue<Map<String, Any?>>(it["body"] as String) }
        // v comes from the query as "1", while the absent w and h come back as "".
        assertEquals(listOf("1", "", ""), bodies[0]["values"])
        assertEquals(mapOf("w" to "p"), bodies[1]["json"])
        assertEquals(mapOf("x" to "f"), bodies[2]["json"])
    }

    @Test
    fun groupLeavesEmptySlotsForUnsentAndUnanswered() = ServerSocket(0).use { silent ->
        val ret = group("""[{"url":"http://localhost:$port/echo","method":"put"},{"url":"http://localhost:1/","method":"get"},
            {"url":"http://localhost:$port/echo","method":"get"},{"url":"http://localhost:${silent.localPort}/","method":"get"}]""")
        // The put is not sent, port 1 refuses, and the open ServerSocket never answers; each of
        // these leaves status 0.
        assertEquals(listOf(0, 0, 200, 0), ret.map { it["status"] })
        assertEquals(listOf("", ""), ret.take(2).map { it["body"] })
    }

    /**
     * Fetches a scaled image, checks the reply is not a JSON error ending in "}", and returns the
     * content type with the decoded image.
     */
    private fun image(query: String): Pair<String?, BufferedImage> {
        val response = rest.getForEntity("/image/dynamic?$query", ByteArray::class.java)
        assertEquals(HttpStatus.OK, response.statusCode)
        assertFalse(String(response.body!!).endsWith("}"))
        return response.headers.contentType?.toString() to ImageIO.read(response.body!!.inputStream())
    }

    @Test
    fun imageByUrlIsScaledWithinTheBox() {
        val (pngType, png) = image("url=/b.png&width=100&height=80")
        assertEquals("image/png", pngType)
        // Fitting 400x200 into 100x80 uses scale min(0.25, 0.4) = 0.25, giving 100x50.
        assertEquals(100 to 50, png.width to png.height)
        // The url is percent-encoded here, and %2F decodes to "/".
        val (jpgType, jpg) = image("url=%2Fc.jpg&width=100&height=80")
        assertEquals("image/jpeg", jpgType)
        // Fitting 300x600 into 100x80 uses scale min(0.333, 0.133) = 0.133, giving 40x80.
        assertEquals(40 to 80, jpg.width to jpg.height)
    }

    @Test
    fun imageByIdFromMongo(@Autowired mongoTemplate: MongoTemplate) {
        mongoTemplate.getCollection("annex").insertOne(Document("_id", "m1").append("url", "/b.png"))
        // Fitting 400x200 into 20x20 uses scale 0.05, giving 20x10.
        assertEquals(20 to 10, image("id=m1&width=20&height=20").second.let { it.width to it.height })
    }

    @Test
    fun imageRejectsBadParameters() {
        // Zero width, neither url nor id, and a path with ".." each get status 500 and the same
        // message.
        for (query in listOf("url=/b.png&width=0&height=80", "width=10&height=10", "url=/../b.png&width=10&height=10")) {
            val response = rest.getForEntity("/image/dynamic?$query", String::class.java)
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.statusCode, query)
            assertEquals("参数不正确", response.body, query)
        }
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.getForEntity("/image/dynamic?id=none&width=9&height=9", String::class.java).statusCode)
        // ImageUtil's message for input that is not an image comes back as the body.
        assertEquals("文件不是图片", rest.getForObject("/image/dynamic?url=/t.txt&width=9&height=9", String::class.java))
    }

    @Nested
    @DirtiesContext
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["server.upload.dbType=Mysql"])
    inner class OnMysql {
        @Autowired
        lateinit var mysqlRest: TestRestTemplate

        @Test
        fun imageByIdFromMariaDb(@Autowired jdbcTemplate: JdbcTemplate) {
            // "replace into" keeps the insert repeatable when the row already exists.
            jdbcTemplate.update("replace into annex (id, url) values (?, ?)", "s1", "/c.jpg")
            val response = mysqlRest.getForEntity("/image/dynamic?id=s1&width=30&height=30", ByteArray::class.java)
            // Fitting 300x600 into 30x30 uses scale 0.05, giving 15x30.
            assertEquals(15 to 30, ImageIO.read(response.body!!.inputStream()).let { it.width to it.height })
        }
    }
}
