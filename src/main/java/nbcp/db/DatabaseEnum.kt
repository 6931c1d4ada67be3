/*
 * Names the two database kinds: Mongo and Mysql.
 */
package nbcp.db

enum class DatabaseEnum {
    Mongo,
    Mysql
}
