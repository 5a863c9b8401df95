/*
 * Holds a retry policy to pass to retryWhen.
 */
package io.tm.k.stream.common;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class RxUtils {

    /**
     * For retryWhen: resubscribes after delayMillis, up to maxRetries times, then passes the
     * last error on.
     */
    public static class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
        private final int maxRetries;
        private final int delayMillis;
        /**
         * The count lives in the instance and is never reset, so one instance shared by several
         * chains shares one budget.
         */
        private int retryCount = 0;

        public RetryWithDelay(int maxRetries, int delayMillis) {
            this.maxRetries = maxRetries;
            this.delayMillis = delayMillis;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> attempts) {
            return attempts.flatMap(throwable -> {
                // With maxRetries 2, the first two errors each wait delayMillis and resubscribe;
                // the third error is passed on.
                if (++retryCount <= maxRetries) {
                    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            });
        }
    }
}
