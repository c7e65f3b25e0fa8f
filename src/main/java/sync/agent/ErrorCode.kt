package sync.agent

/**
 * Codes recorded when writing downloaded table data into the database fails.
 */
enum class ErrorCode(val label: String) {
    DB_INSERTION("2011"),
    DATA_BINDING("2012"),
    DATA_STRUCTURING("2013"),
    FORMING_QUERY("2014"),
    FORMING_VALUES_QUERY("2015"),
    WHILE_FETCHING_INCREMENTAL_DATA_TABLES("2016"),
    WHILE_FETCHING_META_DATA_TABLES("2017"),
    WHILE_CHECKING_TRIGGER_CONTROL_FLAG("2018"),
    WHILE_CHECKING_TABLE_NAME("2019")
}
