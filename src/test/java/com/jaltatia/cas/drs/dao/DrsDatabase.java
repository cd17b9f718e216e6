package com.jaltatia.cas.drs.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Plays the container's part for the DRS tests: a fresh PostgreSQL database drs_test, bound as the JNDI data source
 * java:/comp/env/datasources/drsDS with Tomcat's naming, reloaded with the shipped schema and the test data.
 */
public final class DrsDatabase {

    /**
     * System properties override the host, port and user. No password is ever sent.
     */
    private static final String HOST = System.getProperty("com.jaltatia.cas.test.postgres.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("com.jaltatia.cas.test.postgres.port", 5432);
    private static final String USER = System.getProperty("com.jaltatia.cas.test.postgres.user", "postgres");
    private static final String DATABASE = "drs_test";

    private static PGSimpleDataSource dataSource;

    private DrsDatabase() {
    }

    /** Creates the database and binds the data source, once per JVM. */
    public static synchronized PGSimpleDataSource start() throws Exception {
        // Binding the same name a second time would fail, so the database is created and bound
        // only once, under the class lock.
        if (dataSource == null) {
            // The maintenance database postgres is used because PostgreSQL cannot drop the
            // database a session is connected to.
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", USER, "");
                    Statement statement = connection.createStatement()) {
                // WITH (FORCE) ends other sessions still on drs_test, such as pooled connections
                // of an earlier run, so the drop can succeed.
                statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
                statement.execute("CREATE DATABASE " + DATABASE);
            }
            PGSimpleDataSource pg = new PGSimpleDataSource();
            pg.setServerNames(new String[] {HOST});
            pg.setPortNumbers(new int[] {PORT});
            pg.setDatabaseName(DATABASE);
            pg.setUser(USER);

            // Tomcat's java: URL context needs each parent context created, one level at a time,
            // before the data source can be bound at the leaf.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
            InitialContext context = new InitialContext();
            context.createSubcontext("java:");
            context.createSubcontext("java:/comp");
            context.createSubcontext("java:/comp/env");
            context.createSubcontext("java:/comp/env/datasources");
            context.bind("java:/comp/env/datasources/drsDS", pg);
            dataSource = pg;
        }
        return dataSource;
    }

    /** Recreates the schema from the shipped file and loads the test data. */
    public static void reload() throws Exception {
        loadSchema();
        execute(read("/drs_data.sql"));
    }

    /** Recreates the schema, empty, from the shipped file. */
    public static void loadSchema() throws Exception {
        // Everything in public, tables and data alike, is dropped, so the schema file always runs
        // on an empty schema.
        execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public; " + read("/drs_schema.sql"));
    }

    /** Runs statements on the test database. */
    public static void execute(String sql) throws Exception {
        // Each call opens a new connection, and several statements separated by semicolons run in
        // one execute.
        try (Connection connection = start().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static String read(String resource) throws IOException {
        // The path is absolute on the classpath.
        try (InputStream in = DrsDatabase.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
