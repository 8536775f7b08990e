/*
 * Fetches a single banner description and shows it in a full-screen popup. getBanners enqueues a
 * request on the banner client and passes the converted BannerObject, or an error, to the
 * Listener. showBannerPopup takes such an object and a parent view and builds a popup around a
 * two-page ViewFlipper: page 0 holds the image and buttons, page 1 the title and description. Each
 * successful call to showBannerPopup also stores a BannerStatus row for the banner's id.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import co.quanetro.apputils.Animations;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.BannerStatus;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.jsonpostobject.BannerObject;
import com.quanetro.serialtool.utilities.TextViewNormal;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BannerManager {
    private Listener listener;
    private Context mContext;

    /**
     * onBannerSuccess always receives a non-null body. Every other outcome, whether a null body,
     * an HTTP error status or a transport failure, goes to onBannerError.
     */
    public interface Listener {
        void onBannerSuccess(BannerObject rawResponse);

        void onBannerError();
    }

    public void getBanners(final Context mContext, final Listener listener) throws JSONException {
        this.mContext = mContext;
        this.listener = listener;

        // The request runs only when both the second token and the user id are stored, even though
        // the banner client is built without either. Otherwise this method returns without calling
        // the listener.
        if (!(Preferences.getToken_2(mContext) == null || Preferences.getUserId(mContext) == null)) {

            RestClient.getBannerClient().getBannerObject().enqueue(new Callback<BannerObject>() {
                @Override
                public void onResponse(Call<BannerObject> call, Response<BannerObject> response) {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(BannerManager.this.mContext), Methods.getAppVersion(BannerManager.this.mContext), " endPoint: Banner.json " + " response : " + response.toString(), Methods.getbasUrl());
                            // Retrofit has already converted the body to a BannerObject by this
                            // point. A null body is sent to onBannerError.
                            BannerObject rawResponse = response.body();
                            if (rawResponse != null) {
                                    listener.onBannerSuccess(rawResponse);
                            } else {
                                listener.onBannerError();
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(BannerManager.this.mContext), Methods.getAppVersion(BannerManager.this.mContext), " endPoint: Banner.json " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            listener.onBannerError();
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(BannerManager.this.mContext), Methods.getAppVersion(BannerManager.this.mContext), " endPoint: Banner.json " + " response code : " + response + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        listener.onBannerError();
                    }
                }

                @Override
                public void onFailure(Call<BannerObject> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(BannerManager.this.mContext), Methods.getAppVersion(BannerManager.this.mContext), " endPoint: GetAvailableModulesWithStations " + " : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    listener.onBannerError();
                }
            });


        }
    }


    /**
     * This builds views and shows a window, so it must run on the main thread. parent only
     * supplies the window to attach to; the popup is placed at its top-left corner (0, 0).
     */
    public void showBannerPopup(Context mContext, RelativeLayout parent, final BannerObject bannerObject) {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.custom_pop_up_banner_main, null);

            final RelativeLayout pop_up_main = customView.findViewById(R.id.pop_up_main);
            final RelativeLayout pop_show_more = customView.findViewById(R.id.pop_showmore);
            final ViewFlipper viewFlipper = customView.findViewById(R.id.viewFlipper_banner);
            final ImageView imageView = pop_up_main.findViewById(R.id.banner_image);
            final RelativeLayout btn_more_info = pop_up_main.findViewById(R.id.btn_more_info);
            final RelativeLayout btn_no_thanks = pop_up_main.findViewById(R.id.btn_dismiss);
            final RelativeLayout btn_ofthe_Day = pop_up_main.findViewById(R.id.btn_mainClick);
            final RelativeLayout layoutAvi = customView.findViewById(R.id.layoutAvi);
            final ImageView backkArrow = pop_show_more.findViewById(R.id.back_arrow);
            final TextViewNormal title = pop_show_more.findViewById(R.id.title_tv);
            final TextViewNormal description = pop_show_more.findViewById(R.id.description_tv);

            // create a full-screen PopupWindow
            final PopupWindow popWindow = new PopupWindow(customView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);


            //region Back Arrow Click
            backkArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Slides back from the detail page (child 1) to the image page (child 0),
                    // using the mirror of btn_more_info's animations.
                    viewFlipper.setInAnimation(Animations.inFromLeftAnimation());
                    viewFlipper.setOutAnimation(Animations.outToRightAnimation());
                    viewFlipper.setDisplayedChild(0);

                }
            });
            //endregion

            if (bannerObject.getTitle() != null)
                title.setText(bannerObject.getTitle());

            // As with the title above, a null description leaves the layout's own text in place.
            if (bannerObject.getDescription() != null)
                description.setText(bannerObject.getDescription());

            //region Image Loading
            layoutAvi.setVisibility(View.VISIBLE);
            // The loading indicator stays visible until Glide reports either outcome. The
            // signature ties the cache entry to Preferences.getGlideSignatureTime, so the image is
            // fetched again only after that stored time changes.
            Glide.with(mContext.getApplicationContext()).load(bannerObject.getImageUrl())
                    .apply(RequestOptions.signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(mContext), 1)))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            layoutAvi.setVisibility(View.GONE);
                            // A failed image load closes the whole popup. Returning false in both
                            // callbacks lets Glide carry on with its normal handling, including
                            // placing a loaded image into imageView.
                            popWindow.dismiss();

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            layoutAvi.setVisibility(View.GONE);

                            return false;
                        }
                    })
                    .into(imageView);
            //endregion

            //region Buttons Click

            btn_no_thanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popWindow.dismiss();
                }
            });

            btn_more_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The detail page opens only when the title or the description is
                        // non-empty; otherwise the button does nothing.
                        if ((bannerObject.getTitle() != null && !bannerObject.getTitle().isEmpty()) || (bannerObject.getDescription() != null && !bannerObject.getDescription().isEmpty())) {
                            viewFlipper.setInAnimation(Animations.inFromRightAnimation());
                            viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
                            viewFlipper.setDisplayedChild(1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btn_ofthe_Day.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the banner's link in whatever app handles ACTION_VIEW for it. Any
                        // failure, such as no matching app, is swallowed and the popup stays open.
                        if (bannerObject.getClickUrl() != null) {
                            String url = bannerObject.getClickUrl();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            mContext.startActivity(i);
                        }
                    } catch (Exception e) {

                    }
                }
            });
            //endregion

            //region Touch outside of dialog

            popWindow.setTouchable(true);
            popWindow.setOutsideTouchable(true);
            popWindow.setFocusable(true);
            popWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);


            popWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Only ACTION_DOWN is checked. The content view's drawing rect runs from (0,
                    // 0) to its own width and height and is compared with the event's x and y. A
                    // press inside is passed on unchanged.
                    if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                        final Rect outRect = new Rect();
                        popWindow.getContentView().getDrawingRect(outRect);
                        if (outRect.contains((int) event.getX(), (int) event.getY())) {
                            return false;
                        } else {
                            // We know the coordinates are outside our window. When we return
                            // true here, the system will not dispatch the event to our window but instead
                            // send it directly to the rest of the windows.
                            popWindow.dismiss();
                            return true;
                        }
                    }
                    return false;
                }
            });
            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });


            //endregion

            popWindow.setContentView(customView);

            // R.style.Animation supplies the window animations used when the popup appears and is
            // dismissed.
            popWindow.setAnimationStyle(R.style.Animation);

            // show the popup window
            popWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);



            // This row is written right after the popup is shown, before the image result arrives.
            // So it exists even when the load later fails and dismisses the popup. An exception
            // earlier in the method skips both the popup and this row.
            BannerStatus bannerStatus = new BannerStatus(bannerObject.getId());
            bannerStatus.save();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
