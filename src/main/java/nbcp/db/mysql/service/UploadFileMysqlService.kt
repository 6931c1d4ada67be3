package nbcp.db.mysql.service

import nbcp.model.Annex
import nbcp.model.IUploadFileDbService
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression
import org.springframework.core.io.ClassPathResource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator
import org.springframework.stereotype.Service

/**
 * Upload records in the table "annex", created from schema.sql when the service starts with
 * server.upload.dbType other than Mongo; only then is this service there.
 */
@Service
@ConditionalOnExpression("!'\${server.upload.dbType:Mongo}'.equalsIgnoreCase('Mongo')")
class UploadFileMysqlService(private val jdbcTemplate: JdbcTemplate) : IUploadFileDbService {
    init {
        ResourceDatabasePopulator(ClassPathResource("schema.sql")).execute(jdbcTemplate.dataSource!!)
    }

    override fun queryById(id: String): Annex? =
        jdbcTemplate.query("select id, url from annex where id = ?", { rs, _ -> Annex(rs.getString("id"), rs.getString("url")) }, id)
            .firstOrNull()
}
