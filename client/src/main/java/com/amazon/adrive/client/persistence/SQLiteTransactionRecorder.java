/*
 * Persists a tree of transfer tasks in an SQLite file and rebuilds that tree after a restart. The
 * constructor opens the file and wipes it if it is unreadable or has an unknown schema version. It
 * then creates or upgrades the tables, loads the enum id maps, recreates the triggers, prepares
 * the statements and commits. Record calls write rows into a transaction that stays open because
 * auto-commit is off, and the first write schedules a one-second timer whose flush commits them.
 * Database triggers remove finished tasks and their empty finished parents, while a cancel removes
 * a whole subtree by deleting orphans with triggers and foreign keys turned off.
 */
package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.task.FileDownloadTask;
import com.amazon.adrive.client.task.FileTask;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.FolderDownloadTask;
import com.amazon.adrive.client.task.FolderTask;
import com.amazon.adrive.client.task.FolderUploadTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.task.TransferTask.Direction;
import com.amazon.adrive.client.task.TransferTask.ErrorInfo;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * Concrete implementation of a TransactionRecorder using SQLite. Storage is 6
 * tables: - config: key/value store with the schema version in row 'key' =
 * 'schema_version' - typeEnum: mapping of names for enum TaskType to small
 * numbers to conserve space - statusEnum: mapping of names for enum Status to
 * small numbers to conserve space - tasks: taskId -> parentTaskId, typeId -
 * transferTasks: taskId -> localPath, cloudPath, direction, filesize,
 * statusId, conflictResolution - errors: taskId -> errorType, errorDate
 */
public class SQLiteTransactionRecorder implements TransactionRecorder {
    static private Logger logger = LoggerFactory.getLogger(SQLiteTransactionRecorder.class);
    /**
     * Single connection shared by every method. close sets it to null, after which
     * rebuildTaskTree, flush, recordCreation and recordUpdate log and return early.
     */
    protected Connection connection = null;
    protected final String pathPrefix = "";

    // Prepared Statements
    private PreparedStatement addTask;
    /**
     * Inserts the transferTasks row of a file or folder task. Its placeholders are bound through
     * addFileTaskMapping, whose column order differs from updateFileTask's.
     */
    private PreparedStatement addFileTask;
    /**
     * Rewrites paths, status and conflict resolution of an existing transferTasks row. A status
     * change here is what fires the update_status trigger.
     */
    private PreparedStatement updateFileTask;
    /**
     * INSERT OR REPLACE keyed on the taskId primary key, so a task keeps at most one error row and
     * a newer error overwrites the older one.
     */
    private PreparedStatement addError;
    /**
     * Moves a task to another parent. The delete_parent_task_after_reparent trigger reacts to this
     * change.
     */
    private PreparedStatement updateParentTask;
    /**
     * Deletes a single tasks row by id. The cancel path runs it with foreign keys and triggers
     * off, so descendants are removed by the three orphan statements below, not by cascade.
     */
    private PreparedStatement deleteRoot;
    /**
     * Orphan deletes, run in a loop during a cancel until no tasks row lost its parent.
     */
    private PreparedStatement deleteTaskOrphans;
    private PreparedStatement deleteTransferOrphans;
    private PreparedStatement deleteErrorOrphans;
    /**
     * known and supported schema versions
     */
    private final int[] knownSchemaVersions = { 1, 2 };
    /**
     * current schema version
     */
    private final int currentSchemaVersion = 2;

    // assist with retrieving enum values
    private final Map<TaskType, Integer> typeEnumMap = new HashMap<TaskType, Integer>();
    /**
     * Both maps translate enum constants to the ids stored in the enum tables. initializeDB or
     * fillEnums fills them, and they are read when binding status and type parameters and when
     * trigger SQL is built.
     */
    private final Map<Status, Integer> statusEnumMap = new HashMap<Status, Integer>();

    // assist with prepared statement
    private final Map<String, Integer> addTaskMapping = new HashMap<String, Integer>();
    /**
     * Each mapping gives the JDBC index of a named placeholder in the matching prepared statement
     * and is filled in populatePreparedStatements. A column moved in a statement's SQL must be
     * moved in its map as well.
     */
    private final Map<String, Integer> addFileTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> updateTransferTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> addErrorMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> updateParentTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> deleteRootMapping = new HashMap<String, Integer>();

    // assist with delaying commits
    private final Map<String, String> dirtyTaskIds = new HashMap<String, String>();
    /**
     * JDBC parameter indexes start at 1, so every mapping counts up from this base. For example,
     * the third placeholder of addTask is FIRST_PARAMETER_INDEX + 2 = 3.
     */
    private final int FIRST_PARAMETER_INDEX = 1; // Used with mapping to PS
    /**
     * Delay given to Timer.schedule in tryCommit. All writes recorded in this window after the
     * first uncommitted one share a single commit.
     */
    private final long DIRTY_TIME_LIMIT_MS = 1000; // once mutated, commit
    // within 1 seconds
    private Timer commitTimer = null; // flushes within a set time
    /**
     * Set by the timer task when it enters and cleared by flush after committing. A timer run that
     * finds it already true returns without flushing.
     */
    private final AtomicBoolean flushPending = new AtomicBoolean();

    /**
     * Ordinals are written as typeId values by initializeDB and are read back by position in
     * rebuildTaskTree, so the order of the constants is part of the stored format.
     */
    private enum TaskType {
        ROOT, FILE, FOLDER
    };

    /**
     * Creates a recorder backed by an SQLite file
     *
     * @param dbId
     *            a distinct and stable id used to identify the SQLite file that
     *            will persist this transaction tree
     */
    public SQLiteTransactionRecorder(String dbId) throws ClassNotFoundException, SQLException, IOException {
        // inform the driver manager where to store the db
        String dbLoc = getDbPath(dbId);
        // Loads the SQLite JDBC driver class so DriverManager can resolve jdbc:sqlite URLs. A
        // failure is logged and rethrown to the caller.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error("Could not load SQLiteJDBC", e);
            throw e;
        }

        // Stays true unless a stored schema version equal to currentSchemaVersion is found. That
        // covers a fresh database, a wiped one (also when its config table has no schema_version
        // row), and an older known version.
        boolean doInit = true;
        // Starts at the current version so that a fresh or wiped database takes the initializeDB
        // branch below.
        int schemaVersion = currentSchemaVersion;
        boolean configTableExists = false;
        try {
            // SQLite creates an empty database file when the path does not exist yet, so a first
            // start needs no special case here.
            this.connection = connectToDb(dbLoc);
        } catch (SQLException e) {
            logger.error("Could not connect to DB {}", dbLoc, e);
            throw e;
        }
        try {
            Statement stat = connection.createStatement();
            // if no 'config' table found, then it is safe to assume we need to
            // initialize fully
            ResultSet configTable = stat
                    .executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'config'");
            // The single COUNT(*) value is 1 when a table named config exists and 0 otherwise.
            configTableExists = (configTable.getInt(1) == 1);
            configTable.close();
            stat.close();
        } catch (SQLException e) {
            // presumably couldn't be accessed because of a malformed SQLite DB
            //.... destroy it and start over
            connection.close();
            configTableExists = false;
            // Deletes the file and reconnects to a new empty database. Because configTableExists
            // is false, doInit and schemaVersion keep their defaults and full initialization runs.
            recreateDBFile(dbLoc);
        }
        // at this point, the DB structure is assumed to exist
        try {
            Statement stat = connection.createStatement();
            // Without a config table the database is treated as empty, and the version checks are
            // skipped.
            if (configTableExists) {
                // check DB schema vs. supported schema versions, if comparable
                // version not found, then wipe DB and make one of the current
                // schema
                ResultSet schemaVersionResults = stat
                        .executeQuery("SELECT value FROM config WHERE key = 'schema_version'");
                if (schemaVersionResults.next()) {
                    // The value column is TEXT, so the version is parsed from a string. A
                    // non-numeric value throws NumberFormatException, which is not an
                    // SQLException.
                    schemaVersion = Integer.parseInt(schemaVersionResults.getString("value"));
                    logger.trace("DB schema ver: {}", schemaVersion);
                    boolean unknownSchema = true;
                    // Example: a stored 1 is known but not current, so unknownSchema becomes false
                    // and doInit stays true, which leads to upgradeDB(1, 2). A stored 2 clears
                    // doInit. A stored 7 leaves unknownSchema true and the database is wiped.
                    for (int version : knownSchemaVersions) {
                        if (schemaVersion == version) {
                            unknownSchema = false;
                            if (schemaVersion == currentSchemaVersion) {
                                doInit = false;
                            }
                            break;
                        }
                    }
                    schemaVersionResults.close();
                    stat.close();
                    if (unknownSchema) {
                        logger.warn("Unknown schema version, wiping DB");
                        connection.close();
                        recreateDBFile(dbLoc);
                        // The wiped database has no tables, so it must be treated as current to
                        // get a full initializeDB rather than an upgrade.
                        schemaVersion = currentSchemaVersion;
                    }
                } else {
                    logger.warn("No schema version, wiping DB");
                    schemaVersionResults.close();
                    stat.close();
                    connection.close();
                    // A config table without a schema_version row is wiped too. schemaVersion is
                    // still the current version, so full initialization follows.
                    recreateDBFile(dbLoc);
                }
            }

            // From here on, every write stays in an open transaction until flush commits it. This
            // includes the schema work done below.
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            if (doInit) {
                // Either there is no existing schema (new or wiped DB), or an
                // older known schema that needs upgrading
                if (schemaVersion == currentSchemaVersion) {
                    // initializeDB also fills typeEnumMap and statusEnumMap, as fillEnums does after
                    // an upgrade. createTriggers needs them, so one of these branches must run
                    // before it.
                    initializeDB();
                } else {
                    // Upgrades run ALTER and CREATE statements only. The enum tables exist since
                    // version 1, so their ids are then read back by fillEnums.
                    upgradeDB(schemaVersion, currentSchemaVersion);
                    fillEnums();
                }
            } else {
                // The schema is current, so only the id maps need loading from the enum tables.
                fillEnums();
            }

            // need to re-create triggers either way to maintain consistency
            // across schema versions
            deleteTriggers();
            // Trigger SQL embeds the ids held in typeEnumMap and statusEnumMap, so this call must
            // come after one of the branches above has filled them.
            createTriggers();

            // Prepared after the schema is final, since the statements reference the transferTasks
            // and errors columns that an upgrade may have just added.
            populatePreparedStatements();
            // Commits the table creation, upgrade and trigger work done inside the open
            // transaction.
            flush();
        } catch (SQLException e) {
            logger.error("SQLException", e);
            // The connection is closed before rethrowing so that a failed construction leaves no
            // open handle on the file.
            connection.close();
            throw e;
        }
    }

    /**
     * return the path where the SQLite DB will live
     *
     * @param id
     *            a distinct and stable id to use to identify this db
     * @return the string path to the SQLite file
     */
    protected String getDbPath(String id) {
        // Creates the data directory when it is missing, so that connecting can create the
        // database file inside it.
        File dataDir = new File(OS.getDataPath());
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        // The id and the .db suffix are appended directly to the data path string with no
        // separator inserted. For id abc, the file name ends in abc.db.
        return OS.getDataPath() + id + ".db";
    }

    /**
     * Deletes the database file and reconnects, so SQLite starts an empty database at the same
     * path. A file that cannot be deleted raises IOException. The callers close the old connection
     * first. When no file exists, nothing happens and the connection field keeps its previous
     * value.
     */
    private void recreateDBFile(String dbLoc) throws SQLException, IOException {
        File db = new File(dbLoc);
        if (db.exists()) {
            if (!db.delete()) {
                throw new IOException("Unable to delete bad DB");
            }
            // otherwise, reconnect to db, initializing a new one is
            // automatic
            try {
                this.connection = connectToDb(dbLoc);
            } catch (SQLException e) {
                logger.error("Could not connect to DB {}", dbLoc, e);
                throw e;
            }
        }
    }

    /**
     * Opens a connection and turns on foreign-key enforcement, which the ON DELETE CASCADE clauses
     * need. It also turns on recursive triggers, so that a trigger's own deletes fire the delete
     * triggers again, step by step up the task tree.
     */
    private Connection connectToDb(String dbLoc) throws SQLException {
        Connection result = DriverManager.getConnection("jdbc:sqlite:" + dbLoc);
        logger.debug("Connected to DB: {}", dbLoc);
        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);
        config.enableRecursiveTriggers(true);
        config.apply(result);
        return result;
    }

    /**
     * Applies all ALTER TABLE and CREATE TABLE statements from schema 'from' to
     * schema 'to', one version at a time, and updates the stored schema
     * version.
     *
     * @param from
     *            the starting version
     * @param to
     *            the final expected version
     * @throws SQLException
     */
    private void upgradeDB(int from, int to) throws SQLException {
        // Recursion runs the lower steps first. With the known versions, only upgradeDB(1, 2) is
        // ever reached, which skips the recursion and runs a single step.
        if (to - from > 1) {
            upgradeDB(from, to - 1);
        }
        logger.info("Upgrading DB from {} to {}", from, to);
        Statement stat = connection.createStatement();
        // Each case holds the changes from version from to from + 1. Version 1 gains the
        // conflictResolution column and the errors table.
        switch (from) {
        case 1:
            // not null columns require a default
            stat.addBatch("ALTER TABLE transferTasks ADD COLUMN conflictResolution INTEGER NOT NULL DEFAULT "
                    + ConflictResolution.RENAME.ordinal());
            // errors rows reference transferTasks and cascade away with their transfer row while
            // foreign keys are enforced.
            stat.addBatch(
                    "CREATE TABLE errors( taskId TEXT PRIMARY KEY NOT NULL REFERENCES transferTasks(taskId) ON DELETE CASCADE,  errorType INTEGER NOT NULL,  errorDate INTEGER NOT NULL)");
            break;
        default:
            break;
        }
        // The new version is written in the same batch, so it is committed together with the
        // schema changes at the next flush.
        stat.addBatch("UPDATE config SET value = " + (from + 1) + " WHERE key = 'schema_version'");
        stat.executeBatch();
        stat.close();
    }

    /**
     * Do a full db initialization.
     *
     * @throws SQLException
     */
    private void initializeDB() throws SQLException {
        logger.debug("Fully initializing DB");
        // on a new DB, we create the following tables:
        // config
        // typeEnum
        // statusEnum
        // tasks
        // transferTasks
        // errors
        Statement stat = connection.createStatement();
        // The schema_version row written next is what the constructor checks on the next start.
        stat.addBatch("CREATE TABLE config( key TEXT PRIMARY KEY NOT NULL, value TEXT)");
        stat.addBatch("INSERT INTO config(key, value) values('schema_version', " + currentSchemaVersion + ")");
        stat.addBatch("CREATE TABLE typeEnum(  typeId INTEGER PRIMARY KEY,  name TEXT NOT NULL)");
        // Enum ids are the ordinals. They are stored both in the table and in the map, so triggers
        // can be built without reading the table back.
        for (TaskType type : TaskType.values()) {
            stat.addBatch(
                    "INSERT INTO typeEnum(typeId, name)  values(" + type.ordinal() + ",'" + type.name() + "')");
            typeEnumMap.put(type, type.ordinal());
        }
        stat.addBatch("CREATE TABLE statusEnum(  statusId INTEGER PRIMARY KEY,  name TEXT NOT NULL)");
        // Status ids are also ordinals, and rebuildTaskTree relies on this when it indexes
        // Status.values() with a stored statusId.
        for (Status status : TaskInfo.Status.values()) {
            stat.addBatch(
                    "INSERT INTO statusEnum(statusId, name)  values(" + status.ordinal() + ",'" + status.name() + "')");
            statusEnumMap.put(status, status.ordinal());
        }
        // tasks holds the tree. parentTaskId references tasks, so deleting a parent cascades to
        // its children while foreign keys are on. A row with a NULL parent is a root.
        stat.addBatch(
                "CREATE TABLE tasks(  taskId TEXT PRIMARY KEY NOT NULL,  parentTaskId TEXT REFERENCES tasks(taskId) ON DELETE CASCADE,  typeId INTEGER NOT NULL REFERENCES typeEnum(typeId))");
        // Adds paths, direction, size and status to a non-root tasks row. filesize stays NULL for
        // folders, and conflictResolution defaults to RENAME's ordinal.
        stat.addBatch(
                "CREATE TABLE transferTasks(  taskId TEXT PRIMARY KEY NOT NULL REFERENCES tasks(taskId) ON DELETE CASCADE,  localPath TEXT NOT NULL,  cloudPath TEXT NOT NULL,  direction INTEGER NOT NULL,  filesize INTEGER, statusId INTEGER NOT NULL REFERENCES statusEnum(statusId), conflictResolution INTEGER NOT NULL DEFAULT "
                        + ConflictResolution.RENAME.ordinal() + ")");
        // One row per errored transfer, with errorDate stored as epoch milliseconds.
        stat.addBatch(
                "CREATE TABLE errors( taskId TEXT PRIMARY KEY NOT NULL REFERENCES transferTasks(taskId) ON DELETE CASCADE,  errorType INTEGER NOT NULL,  errorDate INTEGER NOT NULL)");
        stat.executeBatch();
        stat.close();
    }

    /**
     * deletes all triggers. Useful in preparing the database for a bulk update
     *
     * @throws SQLException
     */
    private void deleteTriggers() throws SQLException {
        logger.debug("Dropping triggers");
        Statement stat = connection.createStatement();
        // Names are collected and the result set is closed before the drops run as a single batch.
        // With no triggers present, the batch is empty.
        ResultSet triggers = stat.executeQuery("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        List<String> triggerNames = new LinkedList<String>();
        while (triggers.next()) {
            triggerNames.add(triggers.getString("name"));
        }
        triggers.close();
        for (String triggerName : triggerNames) {
            stat.addBatch("DROP TRIGGER " + triggerName);
        }
        stat.executeBatch();
        stat.close();
    }

    /**
     * create triggers.
     *
     * @throws SQLException
     */
    private void createTriggers() throws SQLException {
        logger.debug("Initializing triggers");
        // Chain built here: deleting a transferTasks row deletes its tasks row. Deleting a tasks
        // row deletes its parent when that parent now has no children, is not a ROOT and has
        // status FINISHED. Because recursive triggers are on, this climbs the tree one level per
        // deletion.
        Statement stat = connection.createStatement();
        // delete task when its transferTask row is deleted
        stat.addBatch(
                "CREATE TRIGGER delete_task AFTER DELETE ON transferTasks BEGIN DELETE FROM tasks WHERE tasks.taskId = old.taskId; END");
        // delete parent task when it has no child task left, is not the root
        // type and its status == finished
        stat.addBatch(
                "CREATE TRIGGER delete_parent_task AFTER DELETE ON tasks BEGIN DELETE FROM tasks WHERE tasks.taskId = old.parentTaskId "
                        + "   AND (SELECT count(*) FROM tasks WHERE tasks.parentTaskId = old.parentTaskId) = 0 "
                        + "   AND typeId != " + typeEnumMap.get(TaskType.ROOT) + "   AND (SELECT statusId FROM transferTasks WHERE "
                        + "transferTasks.taskId = old.parentTaskId) = " + statusEnumMap.get(Status.FINISHED) + "; "
                        + "END");
        // Same parent cleanup for a move, so an old parent that is finished and empty goes once
        // its last child is moved elsewhere.
        stat.addBatch(
                "CREATE TRIGGER delete_parent_task_after_reparent AFTER UPDATE OF parentTaskId ON tasks BEGIN DELETE FROM tasks WHERE tasks.taskId = old.parentTaskId "
                        + "   AND (SELECT count(*) FROM tasks WHERE tasks.parentTaskId = old.parentTaskId) = 0 "
                        + "   AND typeId != " + typeEnumMap.get(TaskType.ROOT) + "   AND (SELECT statusId FROM transferTasks WHERE "
                        + "transferTasks.taskId = old.parentTaskId) = " + statusEnumMap.get(Status.FINISHED) + "; "
                        + "END");
        // and when a task reaches finished, trigger deleting itself if it has
        // no children
        // and also delete any associated errors
        stat.addBatch("CREATE TRIGGER update_status AFTER UPDATE OF statusId ON transferTasks"
                + " BEGIN" + " DELETE FROM tasks "
                + " WHERE tasks.taskId = new.taskId" + "   AND new.statusId = "
                + statusEnumMap.get(Status.FINISHED) + "   AND (SELECT COUNT(*) FROM tasks WHERE tasks.parentTaskId = new.taskId) = 0 "
                + ";" + "DELETE FROM errors "
                + " WHERE errors.taskId = old.taskId" + "   AND old.statusId = " + statusEnumMap.get(Status.ERRORED)
                + "   AND old.statusId != new.statusId" + ";"
                + "END");
        // update_status deletes a transfer that becomes FINISHED and has no children. Example: a
        // FINISHED folder F has one file child. Setting the file to FINISHED deletes the file's
        // tasks row, which cascades to its transferTasks row, and delete_parent_task then deletes
        // F. Leaving ERRORED deletes the task's error row.
        stat.executeBatch();
        stat.close();
    }

    /**
     * Populates Enums (name -> int) used for various columns. These values are
     * expected to be set just after a table is created, or loaded just after
     * the enum tables have been opened Existing values must align with the
     * current enum values
     *
     * @throws SQLException
     */
    private void fillEnums() throws SQLException {
        logger.debug("Populating enums");
        Statement stat = connection.createStatement();
        ResultSet typeEnum = stat.executeQuery("SELECT name,typeId FROM typeEnum");
        while (typeEnum.next()) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // so stored names must keep matching the current enum.
            typeEnumMap.put(TaskType.valueOf(typeEnum.getString("name")), typeEnum.getInt("typeId"));
        }
        typeEnum.close();
        ResultSet statusEnum = stat.executeQuery("SELECT name,statusId FROM statusEnum");
        while (statusEnum.next()) {
            statusEnumMap.put(Status.valueOf(statusEnum.getString("name")), statusEnum.getInt("statusId"));
        }
        statusEnum.close();
        stat.close();
    }

    /**
     * initialize prepared statements, connection needs to be established
     *
     * @throws SQLException
     */
    private void populatePreparedStatements() throws SQLException {
        // OR ABORT: a duplicate or invalid row fails alone; the uncommitted writes since the last
        // flush stay in the open transaction.
        addTask = connection.prepareStatement(
                "INSERT OR ABORT INTO tasks(taskId, parentTaskId, typeId) values(?, ?, ?)");
        addTaskMapping.put("taskId", FIRST_PARAMETER_INDEX);
        addTaskMapping.put("parentTaskId", FIRST_PARAMETER_INDEX + 1);
        addTaskMapping.put("typeId", FIRST_PARAMETER_INDEX + 2);
        // Placeholders appear in a different order here than in the UPDATE below. The two mappings
        // capture each order separately.
        addFileTask = connection.prepareStatement(
                "INSERT OR ABORT INTO transferTasks(taskId, localPath, cloudPath, filesize, direction, statusId, conflictResolution) values(?, ?, ?, ?, ?, ?, ?)");
        addFileTaskMapping.put("taskId", FIRST_PARAMETER_INDEX);
        addFileTaskMapping.put("localPath", FIRST_PARAMETER_INDEX + 1);
        addFileTaskMapping.put("cloudPath", FIRST_PARAMETER_INDEX + 2);
        addFileTaskMapping.put("filesize", FIRST_PARAMETER_INDEX + 3);
        addFileTaskMapping.put("direction", FIRST_PARAMETER_INDEX + 4);
        addFileTaskMapping.put("statusId", FIRST_PARAMETER_INDEX + 5);
        addFileTaskMapping.put("conflictResolution", FIRST_PARAMETER_INDEX + 6);
        updateFileTask = connection.prepareStatement(
                "UPDATE transferTasks SET localPath = ?, cloudPath = ?, statusId = ?, conflictResolution = ? WHERE taskId = ?");
        updateTransferTaskMapping.put("localPath", FIRST_PARAMETER_INDEX);
        updateTransferTaskMapping.put("cloudPath", FIRST_PARAMETER_INDEX + 1);
        updateTransferTaskMapping.put("statusId", FIRST_PARAMETER_INDEX + 2);
        updateTransferTaskMapping.put("conflictResolution", FIRST_PARAMETER_INDEX + 3);
        updateTransferTaskMapping.put("taskId", FIRST_PARAMETER_INDEX + 4);
        // Used both when a task is created already errored and when an update reports an error.
        addError = connection.prepareStatement("INSERT OR REPLACE INTO errors(taskId, errorType, errorDate) values(?, ?, ?)");
        addErrorMapping.put("taskId", FIRST_PARAMETER_INDEX);
        addErrorMapping.put("errorType", FIRST_PARAMETER_INDEX + 1);
        addErrorMapping.put("errorDate", FIRST_PARAMETER_INDEX + 2);
        updateParentTask = connection.prepareStatement("UPDATE tasks SET parentTaskId = ? WHERE taskid = ?");
        updateParentTaskMapping.put("parentTaskId", FIRST_PARAMETER_INDEX);
        updateParentTaskMapping.put("taskId", FIRST_PARAMETER_INDEX + 1);
        // Only the one row is removed here. The cancel path relies on the orphan statements to
        // clear the subtree.
        deleteRoot = connection.prepareStatement("DELETE FROM tasks WHERE taskId = ?");
        deleteRootMapping.put("taskId", FIRST_PARAMETER_INDEX);
        // Rows with a NULL parentTaskId are never matched, since NULL NOT IN a list yields NULL,
        // so roots survive. Table names are case-insensitive in SQLite, so TASKS names the tasks
        // table.
        deleteTaskOrphans = connection.prepareStatement(
                "DELETE FROM tasks WHERE parentTaskId NOT IN (SELECT taskId from TASKS)");
        deleteTransferOrphans = connection.prepareStatement(
                "DELETE FROM transferTasks WHERE taskId NOT IN (SELECT taskId FROM TASKS)");
        deleteErrorOrphans = connection.prepareStatement("DELETE FROM errors WHERE taskId NOT IN (SELECT taskId FROM TASKS)");
    }

    /**
     * Each rebuilt transfer builder receives the client held by the authorization singleton at
     * rebuild time. Subclasses may override this method.
     */
    protected CloudDriveClient getClient() {
        return AuthorizationManager.getInstance().getCloudDriveClient();
    }

    /**
     * Rebuilds the task tree from the DB state. Tasks are built as
     * ROOT/FILE/FOLDER with attributes such as taskId, parent, status, errors,
     * conflictResolution and, for files, filesize.
     *
     * @return the root task, or null if the connection is null or no tasks are
     *         found
     * @see Task
     */
    @Override
    public synchronized Task rebuildTaskTree() {
        if (connection == null) {
            logger.error("Null connection");
            return null;
        }
        logger.info("Trying to rebuild tasks...");
        Date start = new Date();
        Task newRoot = null;
        // Commits pending writes and cancels the commit timer before the tree is read.
        flush();
        Statement stat = null;
        try {
            stat = connection.createStatement();
            ResultSet taskRowsCount = stat.executeQuery("SELECT COUNT(*) FROM tasks");
            int taskCount = taskRowsCount.getInt(1);
            taskRowsCount.close();
            if (taskCount != 0) {
                logger.info("Rebuilding {} task tree", taskCount);
                Statement getFiles = connection.createStatement();
                // LEFT OUTER JOIN keeps root rows, which have no transferTasks row. Their transfer
                // columns come back NULL, and getInt on NULL returns 0, so a root's direction,
                // status and conflict resolution resolve to the first constant of each enum.
                // Ordering by rowid returns rows in insertion order.
                ResultSet fileTransfers = getFiles.executeQuery(
                        "SELECT "
                                + " tasks.taskId, "
                                + " tasks.parentTaskId, "
                                + " tasks.typeId, "
                                + " transferTasks.localPath, "
                                + " transferTasks.cloudPath, "
                                + " transferTasks.filesize, "
                                + " transferTasks.direction, "
                                + " transferTasks.statusId, "
                                + " transferTasks.conflictResolution"
                                + " FROM tasks LEFT OUTER JOIN transferTasks ON "
                                + " tasks.taskId = transferTasks.taskId"
                                + " ORDER BY tasks.rowid");
                Map<String, Task> tasksById = new HashMap<String, Task>();
                Queue<Tuple> parentingQueue = new LinkedList<Tuple>();
                while (fileTransfers.next()) {
                    // Column 3 is typeId, used directly as a TaskType ordinal in line with
                    // initializeDB.
                    TaskType type = TaskType.values()[fileTransfers.getInt(3)];
                    Task.Builder<?> newTaskBuilder = null;
                    String taskId = fileTransfers.getString("taskId");
                    String parentTaskId = fileTransfers.getString("parentTaskId");
                    String localPath = fileTransfers.getString("localPath");
                    String cloudPath = fileTransfers.getString("cloudPath");
                    Direction direction = Direction.values()[fileTransfers.getInt("direction")];
                    Status status = Status.values()[fileTransfers.getInt("statusId")];
                    ErrorInfo errorInfo = null;
                    // A stored RUNNING status is loaded as PENDING, so the transfer is started
                    // again after the restart.
                    if (status == Status.RUNNING) {
                        // tasks that were running when the app stopped are
                        // restarted as pending
                        status = Status.PENDING;
                    } else if (status == Status.ERRORED) {
                        // Runs one lookup per errored row. A missing error row leaves errorInfo
                        // null.
                        PreparedStatement errstat = connection.prepareStatement(
                                "SELECT errorType, errorDate FROM errors WHERE taskID = ?");
                        errstat.setString(1, taskId);
                        ResultSet error = errstat.executeQuery();
                        if (error.next()) {
                            long date = error.getLong("errorDate");
                            errorInfo = new ErrorInfo(ErrorType.fromCode(error.getInt("errorType")), new Date(date));
                        }
                        errstat.close();
                    }
                    // Stored as an ordinal by recordCreation and recordUpdate and read back by
                    // position.
                    ConflictResolution cRes = ConflictResolution.values()[fileTransfers.getInt("conflictResolution")];
                    switch (type) {
                    case ROOT:
                        newTaskBuilder = RootTask.builder(taskId);
                        break;
                    case FOLDER:
                        switch (direction) {
                        case UP:
                            newTaskBuilder = FolderUploadTask.builder(localPath, cloudPath, getClient());
                            break;
                        case DOWN:
                            newTaskBuilder = FolderDownloadTask.builder(localPath, cloudPath, getClient());
                            break;
                        default:
                            break;
                        }
                        break;
                    case FILE:
                        long fileSize = fileTransfers.getLong("filesize");
                        switch (direction) {
                        case UP:
                            newTaskBuilder = FileUploadTask.builder(localPath, cloudPath, getClient(), fileSize);
                            break;
                        case DOWN:
                            newTaskBuilder = FileDownloadTask.builder(localPath, cloudPath, getClient(), fileSize);
                            break;
                        default:
                            break;
                        }
                    default:
                        break;
                    }
                    // Only transfer builders take their id from the row here. A root builder
                    // already received its id in RootTask.builder.
                    if (type != TaskType.ROOT) {
                        ((TransferTask.Builder<?>) newTaskBuilder).taskId(taskId).conflictResolution(cRes)
                                .errorInfo(errorInfo);
                    }
                    newTaskBuilder.status(status);
                    // A row whose parent is already built is built immediately with that parent.
                    // One whose parent is not yet known is queued. A row with no parent is taken
                    // as the root, and if several exist, the last one read is returned.
                    if (parentTaskId != null) {
                        if (tasksById.containsKey(parentTaskId)) {
                            logger.debug("Created task {}", taskId);
                            newTaskBuilder.parent(tasksById.get(parentTaskId));
                            tasksById.put(taskId, newTaskBuilder.build());
                        } else {
                            logger.debug("Unknown parent {}, pushing {} onto reparenting queue", parentTaskId, taskId);
                            parentingQueue.add(new Tuple(parentTaskId, newTaskBuilder));
                        }
                    } else {
                        logger.info("Found root node");
                        Task result = newTaskBuilder.build();
                        tasksById.put(taskId, result);
                        newRoot = result;
                    }
                }
                // Drains the queue, putting back entries whose parent is still missing. Example:
                // rows A (root), C (parent B) and B (parent A) in that order. A is built, C is
                // queued, B is built, and C is then built from the queue.
                while (!parentingQueue.isEmpty()) {
                    Tuple cur = parentingQueue.poll();
                    if (tasksById.containsKey(cur.parentTaskId)) {
                        cur.builder.parent(tasksById.get(cur.parentTaskId));
                        Task task = cur.builder.build();
                        logger.debug("Created task {}", task.getTaskId());
                        tasksById.put(task.getTaskId(), task);
                    } else {
                        logger.debug("Unknown parent {}, pushing back onto reparenting queue", cur.parentTaskId);
                        parentingQueue.add(cur);
                    }
                }
                fileTransfers.close();
                getFiles.close();
            }
        } catch (SQLException e) {
            // On a database error the exception is only logged, and the root built so far, or
            // null, is returned.
            logger.error("SQLException rebuilding tree", e);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (SQLException e) {
                    logger.error("SQLException handling exception", e);
                }
            }
        }
        Date finish = new Date();
        logger.info("Finished rebuilding in {} ms", (finish.getTime() - start.getTime()));
        return newRoot;
    }

    @Override
    public synchronized void flush() {
        if (connection != null) {
            logger.debug("Flushing DB");
            Date start = new Date();
            // A commit from any caller cancels the timer, so the next write starts a fresh
            // one-second window.
            if (null != commitTimer) {
                commitTimer.cancel();
                commitTimer = null;
            }
            // dirtyTaskIds caches parents only for rows written since the last commit. After the
            // commit, recordUpdate reads parents from the table again.
            dirtyTaskIds.clear();
            try {
                // A failed commit is logged but not rethrown, and the timer and cache are already
                // reset at this point.
                connection.commit();
            } catch (SQLException e) {
                logger.error("Error commiting", e);
            }
            // exit flushPending gate
            flushPending.set(false);
            Date finish = new Date();
            logger.info("Flushed in {} ms", (finish.getTime() - start.getTime()));
        } else {
            logger.warn("Flushing null connection");
        }
    }

    /**
     * Runs on the Timer's own thread and calls the synchronized flush, so it waits for any record
     * call in progress.
     */
    private class TimedFlushTask extends TimerTask {
        @Override
        public void run() {
            // after the first mutation is recorded, a timer task is scheduled
            // to flush after the set time frame. if another task is mutated
            // while this is computed, we don't want to do another flush this
            // early, so gate entrance with 'flushPending'
            if (flushPending.getAndSet(true)) {
                return;
            }
            logger.debug("Timer flush");
            flush();
        }
    }

    /**
     * Schedules one flush for the set delay after the first uncommitted write. Later writes do
     * nothing while the timer exists, so a burst of writes shares one commit. Both callers are
     * synchronized, which guards commitTimer.
     */
    private void tryCommit() {
        if (commitTimer == null) {
            commitTimer = new Timer();
            commitTimer.schedule(new TimedFlushTask(), DIRTY_TIME_LIMIT_MS);
        }
    }

    /**
     * Writes a tasks row for any task and, for file and folder tasks, a transferTasks row plus an
     * errors row when the task is errored, all in the open transaction, then schedules a commit. A
     * duplicate id fails on the OR ABORT insert and is only logged.
     */
    protected synchronized void recordCreation(Task task) {
        if (connection == null) {
            logger.error("Null connection");
            return;
        }
        if (task == null) {
            logger.warn("Null task");
            return;
        }
        logger.debug("Recording creation: {}", task);
        Date start = new Date();
        try {
            addTask.setString(addTaskMapping.get("taskId").intValue(), task.getTaskId());
            if (task.getParent() != null) {
                addTask.setString(addTaskMapping.get("parentTaskId").intValue(), task.getParent().getTaskId());
                // Caches the parent so that a recordUpdate before the next commit can compare
                // parents without a query.
                dirtyTaskIds.put(task.getTaskId(), task.getParent().getTaskId());
            } else {
                // A parentless task with an id other than all is logged but still stored.
                // rebuildTaskTree later treats every parentless row as a root.
                if (!task.getTaskId().equals("all")) {
                    logger.warn("Recording a task with null parent: {}", task);
                }
                addTask.setNull(addTaskMapping.get("parentTaskId").intValue(), Types.VARCHAR);
                dirtyTaskIds.put(task.getTaskId(), null);
            }
            // Any task that is neither a FileTask nor a FolderTask is stored as ROOT and gets no
            // transferTasks row.
            TaskType type = TaskType.ROOT;
            if (task instanceof FileTask) {
                type = TaskType.FILE;
            } else if (task instanceof FolderTask) {
                type = TaskType.FOLDER;
            }
            addTask.setInt(addTaskMapping.get("typeId").intValue(), typeEnumMap.get(type).intValue());
            logger.debug("Adding task of type {}", type);
            addTask.executeUpdate();
            if (type == TaskType.FILE || type == TaskType.FOLDER) {
                if (type == TaskType.FILE) {
                    // Only file tasks have a size. Folders store NULL, which rebuildTaskTree never
                    // reads for them.
                    addFileTask.setLong(addFileTaskMapping.get("filesize").intValue(), ((FileTask) task).getFileSize());
                } else {
                    addFileTask.setNull(addFileTaskMapping.get("filesize").intValue(), Types.INTEGER);
                }
                addFileTask.setInt(addFileTaskMapping.get("statusId").intValue(),
                        statusEnumMap.get(task.getCompletionStatus()).intValue());
                addFileTask.setString(addFileTaskMapping.get("taskId").intValue(), task.getTaskId());
                addFileTask.setString(addFileTaskMapping.get("localPath").intValue(), ((TransferTask) task).getLocalPath());
                addFileTask.setInt(addFileTaskMapping.get("direction").intValue(),
                        ((TransferTask) task).getDirection().ordinal());
                addFileTask.setString(addFileTaskMapping.get("cloudPath").intValue(), ((TransferTask) task).getCloudPath());
                addFileTask.setInt(addFileTaskMapping.get("conflictResolution").intValue(),
                        ((TransferTask) task).getConflictResolution().ordinal());
                // Adding an already errored transfer
                if (task.getCompletionStatus() == Status.ERRORED) {
                    addError.setString(addErrorMapping.get("taskId").intValue(), task.getTaskId());
                    addError.setLong(addErrorMapping.get("errorType").intValue(),
                            ((TransferTask) task).getErrorInfo().errorType.getErrCode());
                    addError.setLong(addErrorMapping.get("errorDate").intValue(),
                            ((TransferTask) task).getErrorInfo().errorDate.getTime());
                }
                logger.debug("Updating transferTasks");
                addFileTask.executeUpdate();
                // the error row references the transferTasks row, so it is
                // written afterwards
                if (task.getCompletionStatus() == Status.ERRORED) {
                    addError.executeUpdate();
                }
            }
            logger.debug("Queuing update");
            // Leaves the rows uncommitted and makes sure a timed flush is pending.
            tryCommit();
            Date finish = new Date();
            logger.debug("RecordCreation took {} ms", (finish.getTime() - start.getTime()));
        } catch (SQLException e) {
            logger.error("SQLException, recording new task {}", task, e);
        }
    }

    /**
     * Writes the current state of a task. It creates the task if it has no row yet, removes the
     * whole subtree when the task is CANCELLED, and otherwise updates the parent link, the error
     * row and the transfer row, then schedules a commit.
     */
    @Override
    public synchronized void recordUpdate(Task task) {
        if (connection == null) {
            logger.error("Null connection");
            return;
        }
        if (task == null) {
            logger.warn("Null task");
            return;
        }
        logger.debug("Updating task: {}", task);
        Date start = new Date();
        try {
            boolean newTask = false;
            String parentTaskId = null;
            // The parent comes from dirtyTaskIds when the task was written since the last commit,
            // and from the tasks table otherwise. No row means the task was never recorded, so it
            // is created instead.
            if (!dirtyTaskIds.containsKey(task.getTaskId())) {
                PreparedStatement stat = connection.prepareStatement("SELECT parentTaskId FROM tasks WHERE taskId = ?");
                stat.setString(1, task.getTaskId());
                ResultSet exists = stat.executeQuery();
                if (exists.next()) {
                    parentTaskId = exists.getString("parentTaskId");
                } else {
                    newTask = true;
                }
                exists.close();
                stat.close();
                if (newTask) {
                    logger.debug("Called recordUpdate on unknown task");
                    recordCreation(task);
                    return;
                }
            } else {
                parentTaskId = dirtyTaskIds.get(task.getTaskId());
            }
            if (task.getCompletionStatus() == Status.CANCELLED) {
                // removal from db requires force-flush
                logger.debug("Cancelling task {}", task.getTaskId());
                deleteTriggers();
                flush();
                connection.setAutoCommit(true);
                SQLiteConfig config = new SQLiteConfig();
                config.enforceForeignKeys(false);
                config.apply(connection);
                connection.setAutoCommit(false);
                // With cascades and triggers off, only the task's own tasks row goes here.
                deleteRoot.setString(deleteRootMapping.get("taskId").intValue(), task.getTaskId());
                deleteRoot.executeUpdate();
                // then, delete orphans, starting with the rows of the task itself
                do {
                    deleteTransferOrphans.executeUpdate();
                    deleteErrorOrphans.executeUpdate();
                } while (deleteTaskOrphans.executeUpdate() > 0);
                // Turning auto-commit on commits the deletions. Foreign keys and triggers are
                // restored outside a transaction before auto-commit is turned off again.
                connection.setAutoCommit(true);
                config.enforceForeignKeys(true);
                config.apply(connection);
                createTriggers();
                connection.setAutoCommit(false);
                Date end = new Date();
                logger.info("Cancel of {} took {} ms", task.getTaskId(), (end.getTime() - start.getTime()));
                return;
            }
            // Example: a stored parent A and a task parent B give an update. A stored A and no
            // task parent also give one. A task parent equal to A gives none.
            boolean updateTasks = false;
            if (task.getParent() != null) {
                if (!task.getParent().getTaskId().equals(parentTaskId)) {
                    updateTasks = true;
                }
            } else if (parentTaskId != null) {
                updateTasks = true;
            }
            if (updateTasks) {
                logger.debug("Updating tasks with new parentTaskId");
                updateParentTask.setString(updateParentTaskMapping.get("taskId").intValue(), task.getTaskId());
                if (task.getParent() == null) {
                    logger.warn("New parentTaskId is null");
                    updateParentTask.setNull(updateParentTaskMapping.get("parentTaskId").intValue(), Types.VARCHAR);
                } else {
                    updateParentTask.setString(updateParentTaskMapping.get("parentTaskId").intValue(),
                            task.getParent().getTaskId());
                }
                updateParentTask.executeUpdate();
                // Keeps the cache equal to the row just written, so the next update before a
                // commit compares against the new parent.
                dirtyTaskIds.put(task.getTaskId(), task.getParent() == null ? null : task.getParent().getTaskId());
            }
            if (task instanceof TransferTask) {
                logger.debug("Updating transferTasks");
                // An ERRORED task with ErrorInfo replaces its error row. A task leaving ERRORED
                // has its row removed by the update_status trigger when the status below changes.
                if (task.getCompletionStatus() == Status.ERRORED && ((TransferTask) task).getErrorInfo() != null) {
                    logger.debug("Writing error information");
                    addError.setString(addErrorMapping.get("taskId").intValue(), task.getTaskId());
                    addError.setLong(addErrorMapping.get("errorDate").intValue(), ((TransferTask) task).getErrorInfo().errorDate.getTime());
                    addError.setLong(addErrorMapping.get("errorType").intValue(),
                            ((TransferTask) task).getErrorInfo().errorType.getErrCode());
                    addError.executeUpdate();
                }
                updateFileTask.setString(updateTransferTaskMapping.get("taskId").intValue(), task.getTaskId());
                updateFileTask.setString(updateTransferTaskMapping.get("localPath").intValue(), ((TransferTask) task).getLocalPath());
                updateFileTask.setString(updateTransferTaskMapping.get("cloudPath").intValue(), ((TransferTask) task).getCloudPath());
                updateFileTask.setInt(updateTransferTaskMapping.get("statusId").intValue(),
                        statusEnumMap.get(task.getCompletionStatus()).intValue());
                updateFileTask.setInt(updateTransferTaskMapping.get("conflictResolution").intValue(),
                        ((TransferTask) task).getConflictResolution().ordinal());
                // Setting FINISHED here can make update_status delete this task and, through
                // delete_parent_task, its finished empty ancestors.
                updateFileTask.executeUpdate();
            }
            logger.debug("Queuing updates");
            // Non-transfer tasks reach this point with at most a parent change written.
            tryCommit();
            Date finish = new Date();
            logger.debug("RecordUpdate took {} ms", (finish.getTime() - start.getTime()));
        } catch (SQLException e) {
            logger.error("SQLException", e);
        }
    }

    /**
     * Commits pending writes and closes the connection to the SQLite file. Safe to call multiple
     * times.
     */
    public synchronized void close() {
        logger.info("Closing connection");
        if (connection != null) {
            // Commits pending writes and cancels the commit timer before the connection is closed.
            flush();
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("Error closing DB connection", e);
            } finally {
                connection = null;
            }
        }
    }

    /**
     * Holder class, used for pushing onto the reparenting queue
     */
    private class Tuple {
        public String parentTaskId;
        /**
         * Builder of a task whose parent had not been built yet when its row was read.
         */
        public Task.Builder<?> builder;

        public Tuple(String parentTaskId, Task.Builder<?> builder) {
            this.parentTaskId = parentTaskId;
            this.builder = builder;
        }
    }
}
