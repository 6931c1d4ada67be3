/*
 * Looks up upload records by id through MongoTemplate, mapping each document onto Annex.
 */
package nbcp.db.mongo.service

import nbcp.model.Annex
import nbcp.model.IUploadFileDbService
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service

/**
 * Upload records in MongoDB's collection "annex".
 */
@Service
class UploadFileMongoService(private val mongoTemplate: MongoTemplate) : IUploadFileDbService {
    /**
     * findById matches the document's _id and gives null when nothing matches.
     */
    override fun queryById(id: String): Annex? = mongoTemplate.findById(id, Annex::class.java)
}
