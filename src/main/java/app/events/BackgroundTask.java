/*
 * Declares a runnable task type that also accepts posted work and cancellation.
 */
package app.events;

public abstract class BackgroundTask implements Runnable{
  //提交后台任务方法
  public abstract void post(Runnable runnable);
  //取消后台任务方法
  public abstract void cancel();
}
