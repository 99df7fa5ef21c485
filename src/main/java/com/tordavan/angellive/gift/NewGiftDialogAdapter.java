/*
 * Shows each gift in a grid cell and turns taps into a selection with a count. A tap records the
 * cell's position and pushes the gift into an Observable that the constructor subscribes to once.
 * Its consumer runs on the main thread, works out the count and reports it through OnItemSelect.
 * The listener is expected to refresh the list, and convert then draws the focus background and
 * "xN" label only for the cell at selectedPosition. removeFocus clears this state when the list is
 * replaced.
 */
package com.tordavan.angellive.gift;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class NewGiftDialogAdapter extends BaseQuickAdapter<GiftModel, BaseViewHolder> {
    private Observable singleSelectObservable;
    /**
     * Captured when the constructor's subscription runs and null until then, so taps made before
     * that are dropped.
     */
    private ObservableEmitter observableEmitter;
    private GiftModel selectGiftData;
    private OnItemSelect onItemSelect;
    int selectedPosition = -1;
   private int totalCount = 0;
   /**
    * Index into the selected gift's multiples list for the next tap; reset whenever a different
    * gift arrives.
    */
   private int selectCountPoistion = 0;

    public NewGiftDialogAdapter(){
        super(R.layout.page_gift_item);
        // Subscribing here is what fills observableEmitter.
        registerSelectObservable();
    }

    public void setOnItemSelect(OnItemSelect onItemSelect) {
        this.onItemSelect = onItemSelect;
    }

    public interface OnItemSelect{
         void onItemSelected(GiftModel giftData,int totalCount);
     }

     public void removeFocus(){
        selectedPosition = -1;
        totalCount = 0;
        selectGiftData = null;
     }

    private Observable getSingleSelectObservable(){
        if (singleSelectObservable == null) {
            singleSelectObservable = Observable.create(new ObservableOnSubscribe() {
                @Override
                public void subscribe(ObservableEmitter e) throws Exception {
                    observableEmitter = e;
                }
            });
        }
        return singleSelectObservable;
    }

    private void registerSelectObservable(){
        Observable giftCountButtonClickedObserver = getSingleSelectObservable();
        // subscribeOn(io) runs the emitter-capturing callback on a background thread, while
        // observeOn delivers each gift on the main thread, where views may be touched.
        giftCountButtonClickedObserver.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(selectItemObserver());
    }

    private Consumer<GiftModel> selectItemObserver() {
        return new Consumer<GiftModel>() {
            @Override
            public void accept(GiftModel giftData) throws Exception {
                // Compared by reference, so a different instance always restarts the count.
                // Repeated taps on a multiple gift step through its multiples: with [1, 10, 99]
                // taps give 1, 10, 99, then stay at 99 because the index has passed the end. With
                // an empty list the count stays 0.
                if (selectGiftData != giftData){
                    selectGiftData = giftData;
                    totalCount = 0;
                    selectCountPoistion = 0;
                }
                if (selectGiftData.multiple){
                    if (selectGiftData.multiples.size()-1>=selectCountPoistion){
                        totalCount = selectGiftData.multiples.get(selectCountPoistion);
                        selectCountPoistion++;
                    }

                }else{
                    totalCount =1;
                }
                if (onItemSelect != null){
                    onItemSelect.onItemSelected(selectGiftData,totalCount);
                }
            }
        };
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftModel item) {
        if (helper.getAdapterPosition() == selectedPosition) {
            helper.getView(R.id.focus_bg).setVisibility(View.VISIBLE);
            // A count of 0, such as a multiple gift with no multiples, shows no label.
            if (totalCount == 0) {
                helper.getView(R.id.count).setVisibility(View.GONE);
            } else {
                helper.getView(R.id.count).setVisibility(View.VISIBLE);
                helper.setText(R.id.count, "x"+ totalCount);
            }
        } else {
            helper.getView(R.id.count).setVisibility(View.GONE);
            helper.getView(R.id.focus_bg).setVisibility(View.GONE);
        }
        helper.getView(R.id.gift_point_text).setVisibility(View.VISIBLE);
        GlideApp.with(mContext)
                .load(item.mThumbUrl)
                .placeholder(R.mipmap.showroom_giftbox_gift_non)
                .into((ImageView) helper.getView(R.id.gift_image));
        helper.setText(R.id.gift_point_text, Utility.formatPoint(item.mPoint));
        helper.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (observableEmitter != null) {
                    // Position is set before emitting, so the refresh triggered by the listener
                    // highlights this cell.
                    selectedPosition = helper.getAdapterPosition();
                    observableEmitter.onNext(item);
                }
            }
        });


    }

}
