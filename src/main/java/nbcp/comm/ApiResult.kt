package nbcp.comm

/**
 * A call's result: msg is "" when all went well.
 */
class ApiResult<T>(var msg: String = "", var data: T? = null)
