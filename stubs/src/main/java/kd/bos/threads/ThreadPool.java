// Stand-in for the host platform: a named pool of worker threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    void execute(Runnable command);

    <T> Future<T> submit(Callable<T> task);
}
