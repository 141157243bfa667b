/*
 * Declares the logging contract: leveled calls that take the reporting class and a message, some
 * also a throwable, plus an error call with an alert variant.
 */
package net.dorroria.ccps.log;

public interface Logger {
    void verbose(Class<?> clazz, String msg);

    void debug(Class<?> clazz, String msg);

    void debug(Class<?> clazz, String msg, Throwable tr);

    void info(Class<?> clazz, String msg);

    void warn(Class<?> clazz, String msg);

    void warn(Class<?> clazz, String msg, Throwable tr);

    void error(Class<?> clazz, String msg);

    void error(Class<?> clazz, String msg, Throwable tr);

    void errorShowAlert(Class<?> clazz, String msg, Throwable tr);
}
