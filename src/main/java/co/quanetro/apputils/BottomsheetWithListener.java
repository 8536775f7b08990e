/*
 * Bottom sheet dialog that subscribes to the shared RxBus when it is constructed and closes itself
 * when an error_occured string is posted. Dismissing releases the subscription, and it is never
 * created again, so a reshown instance no longer reacts to bus events.
 */
package co.quanetro.apputils;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.quanetro.procedures.utilities.RxBus;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BottomsheetWithListener extends BottomSheetDialog {
    public static final String ERROR_OCCURED = "error_occured";
    private Subscription subscribe;

    public BottomsheetWithListener(Context context, int theme) {
        super(context, theme);
        initializeEventBus();
    }

    /**
     * Unsubscribing lets the bus drop its reference to this dialog. The null check makes repeat
     * calls do nothing extra, including the call made from onNext.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (this.subscribe != null) {
            this.subscribe.unsubscribe();
        }
        this.subscribe = null;
    }

    // Closes the sheet when an error event is posted on the bus
    private void initializeEventBus() {
        // Events are delivered on the main thread because dismiss touches the UI.
        this.subscribe = RxBus.toObserverable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object o) {
                // The match ignores case, so any casing of error_occured closes the sheet; other
                // objects are ignored.
                if ((o instanceof String) && ((String) o).equalsIgnoreCase("error_occured")) {
                    BottomsheetWithListener.this.dismiss();
                }
            }
        });
    }
}
