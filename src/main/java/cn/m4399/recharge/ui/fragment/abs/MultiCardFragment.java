/*
 * Lets the user choose among the multi-card pay types that accept the order amount, then go on to
 * confirm. onCreate picks mId before super.onCreate so that initData loads the card info and pay
 * implementation for it. It then lists the accepted cards in MCARD_ARRAY order for the grid.
 * Tapping another card re-runs initData and initViews for it and reports the id to the host
 * through setMode, with no fragment transaction. The next step pushes MultiCardCfmFragment with
 * the order money.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.control.payimpl.helper.PayDispatcher;
import cn.m4399.recharge.control.strategy.pay.StrategyProvider;
import cn.m4399.recharge.control.strategy.role.RoleStrategy;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.CardItem;
import cn.m4399.recharge.model.callbacks.CardFilter;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayStatus;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;

public class MultiCardFragment extends TypeFragment {

    /**
     * Decides whether a card's info accepts an amount; both chooseCardId and buildCardList use it.
     */
    protected CardFilter cardFilter;
    /**
     * Accepted cards in MCARD_ARRAY order; grid positions index this list.
     */
    protected ArrayList<CardItem> cardItems;
    protected GridView cardGridView;

    /**
     * Order matters: mId must exist before super.onCreate calls initData, and cardItems needs the
     * orderInfo that initData sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mId = chooseCardId();
        super.onCreate(savedInstanceState);

        cardItems = buildCardList(orderInfo.getMoney());
    }

    /**
     * Runs again on every card change, so each selection takes a fresh copy of the shared order
     * and a new pay implementation.
     */
    @Override
    protected void initData() {
        orderInfo = Order.getInstance().copy();
        cardInfo = CardProvider.getCardInfo(mId);
        payImpl = PayDispatcher.create(getActivity(), mId);
        // Throws NullPointerException if the chosen id has no card info, for example the fallback
        // NONE.
        cardSetting = cardInfo.config.setting;
        payStrategy = StrategyProvider.getPayStrategy();
        payModel = RoleStrategy.getInstance();
    }

    @Override
    protected void initViews() {
        super.initViews();

        setupGrid();
        setNextButtonText();

    }

    private void setNextButtonText() {
        Button btn = (Button) findViewByName("goto_pay");
        if (null != btn) {
            btn.setText(FtnnRes.RString("m4399_rec_next_step"));
        }
    }

    /**
     * A cached card wins only if it is a multi card, has info and passes the filter; otherwise the
     * first accepted card in array order is used. Example: a cached multi card the filter rejects
     * falls through to that scan.
     */
    protected int chooseCardId() {
        boolean hasCache = PayStatus.getCacheState() != 0;
        String money = Order.getInstance().getMoney();

        // Firstly, if there is a cache, use it.
        if (hasCache) {
            int cached = PayStatus.getCachedCardId();
            // If the cached card is one of the multi-cards
            if (PayCONST.MCARD_SET.contains(cached)) {
                // if the order can be paid by the cached card
                CardInfo info = CardProvider.getCardInfo(cached);
                if (null != info && cardFilter.accept(info, money)) {
                    return cached;
                }
            }
        }

        // Secondly, if no caches, return the first acceptable.
        return findFirstAvailableCard();
    }

    /**
     * Returns NONE when no card in MCARD_ARRAY has info and passes the filter.
     */
    private int findFirstAvailableCard() {
        String money = Order.getInstance().getMoney();

        // Now find the first candidate
        int useFirst = PayCONST.NONE;
        for (int i = 0; i < PayCONST.MCARD_ARRAY.length; i++) {
            int candidateId = PayCONST.MCARD_ARRAY[i];
            CardInfo info = CardProvider.getCardInfo(candidateId);

            if (null != info && cardFilter.accept(info, money)) {
                useFirst = candidateId;
                break;
            }
        }

        return useFirst;
    }

    /**
     * supportedCardCount always equals the list size, so each add appends. The list is empty when
     * no card is accepted.
     */
    protected ArrayList<CardItem> buildCardList(String orderMoney) {

        ArrayList<CardItem> items = new ArrayList<CardItem>();

        int supportedCardCount = 0;
        for (int i = 0; i < PayCONST.MCARD_ARRAY.length; i++) {
            int cardId = PayCONST.MCARD_ARRAY[i];
            CardInfo info = CardProvider.getCardInfo(cardId);

            if (null != info && cardFilter.accept(info, orderMoney)) {
                items.add(supportedCardCount++, new CardItem(cardId, info.config.name));
            }
        }

        return items;
    }

    /**
     * A new adapter is set on every call, so after a card change the selection is found again from
     * mId.
     */
    private void setupGrid() {
        if (null != cardGridView) {
            cardGridView.removeAllViewsInLayout();
        }
        cardGridView = (GridView) findViewByName("card_type_gridview");
        cardGridView.setAdapter(new CardAdapter());
    }

    /**
     * selectedIndex stays 0 when mId is not in the list, so the first card is then marked.
     */
    private class CardAdapter extends BaseAdapter {

        private int selectedIndex;

        public CardAdapter() {
            for (int i = 0; i < cardItems.size(); i++) {
                if (cardItems.get(i).id == mId) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        public int getCount() {
            return cardItems.size();
        }

        public Object getItem(int position) {
            return cardItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {

            View gridRoot;

            if (null == convertView) {
                gridRoot = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_card"),
                        null);
            } else {
                gridRoot = convertView;
            }

            // The same button gets its background, text, selection and listener rebound for each
            // position.
            final Button button = (Button) gridRoot.findViewById(RId("rmd_item"));

            final CardItem item = cardItems.get(position);
            // Both are set for every position, since a recycled view may carry another's.
            button.setBackgroundResource(RDrawable(position == 0 ? "m4399_rec_card_first_btn_bg"
                    : "m4399_rec_card_btn_bg"));
            button.setText(item.name);

            button.setSelected(position == selectedIndex);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the card already selected is ignored.
                    if (selectedIndex != position) {
                        // getChildAt indexes the visible children, so the first visible position is
                        // taken off; an old selection scrolled out of view has no child.
                        View oldItem = parent.getChildAt(selectedIndex
                                - ((GridView) parent).getFirstVisiblePosition());
                        Button old = null == oldItem ? null
                                : (Button) oldItem.findViewById(RId("rmd_item"));
                        if (null != old) {
                            old.setSelected(false);
                        }

                        button.setSelected(true);
                        selectCard(position);
                        // selectCard re-runs initViews, which sets a new adapter that finds the
                        // selection again from the new mId.
                        selectedIndex = position;
                    }
                }
            });

            return gridRoot;
        }
    }

    /**
     * setMode updates the host's fragmentId without a transaction, so the exit-dialog check sees
     * the new card.
     */
    private void selectCard(int position) {
        mId = cardItems.get(position).id;
        fragmentListener.setMode(mId);

        initData();
        initViews();
    }

    @Override
    public void onNextStep() {
        goToConfirm();
    }

    /**
     * pushFragment uses mode 6, so the confirm page is added to the back stack and back returns
     * here; it is recorded under the current mId.
     */
    private void goToConfirm() {
        Bundle infoBundle = new Bundle();
        infoBundle.putString("money", orderInfo.getMoney());

        MultiCardCfmFragment cfmFragment = new MultiCardCfmFragment();
        cfmFragment.setArguments(infoBundle);
        fragmentListener.pushFragment(cfmFragment, mId);
    }

}
