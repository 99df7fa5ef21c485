package com.tordavan.angellive.model;

import java.util.List;

/**
 * The reply of personal/transaction: the user's point purchases under the key puchaseOrderList.
 */
public class PurchaseOrderLis {

    private List<PuchaseOrderListBean> puchaseOrderList;

    public List<PuchaseOrderListBean> getPuchaseOrderList() {
        return puchaseOrderList;
    }

    public static class PuchaseOrderListBean {
        private long updateAt;
        private int points;

        public long getUpdateAt() {
            return updateAt;
        }

        public int getPoints() {
            return points;
        }
    }
}
