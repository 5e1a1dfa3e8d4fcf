/*
 * Gates android.util.Log output by one global level: each method returns without logging when
 * logLevel is above that method's own level.
 */
package app.events;

import android.util.Log;

public class Logger {
  // 日志级别
  private static final int LOG_VERBOSE = 0;
  private static final int LOG_DEBUG = 1;
  private static final int LOG_INFO = 2;
  /**
   * Levels are compared only as numbers, and there is no level 3, so a logLevel of 3 or 4 keeps
   * only error output.
   */
  private static final int LOG_ERROR = 4;
  // 级别低于 logLevel 的日志不输出
  public static int logLevel;

  public static void debug(String tag, String msg){
    if( logLevel > LOG_DEBUG){
      return;
    }
    Log.d(tag, msg);
  }

  public static void debugFormat(String tag, String msg, Object... args){
    if( logLevel > LOG_DEBUG){
      return;
    }
    // Formatting runs only when arguments are given, so a message containing % with no arguments
    // is logged as written.
    if( args.length > 0 ){
      msg = String.format(msg, args);
    }
    Log.d(tag, msg);
  }

  public static void error(String tag, String msg) {
    if( logLevel > LOG_ERROR){
      return;
    }
    Log.e(tag, msg);
  }

  public static void info(String tag, String msg) {
    if( logLevel > LOG_INFO){
      return;
    }
    Log.i(tag, msg);
  }

  public static void infoFormat(String tag, String msg, Object... args){
    if( logLevel > LOG_INFO){
      return;
    }
    if( args.length > 0 ){
      msg = String.format(msg, args);
    }
    Log.i(tag, msg);
  }
  public static void verboseFormat(String tag, String msg, Object... args){
    if( logLevel > LOG_VERBOSE){
      return;
    }
    if( args.length > 0 ){
      msg = String.format(msg, args);
    }
    Log.v(tag, msg);
  }
}
