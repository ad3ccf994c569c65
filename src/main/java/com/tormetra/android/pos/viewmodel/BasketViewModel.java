/*
 * Drives the point-of-sale basket screen. It holds the current Productorder loaded from
 * BasketRepository and publishes its items, payments, change, button states and dialog requests
 * through LiveData and ObservableField values that the view observes. Payments are entered through
 * handlePaymentWithConfirmation and PaymentHelper, and card payments first pass a provider check
 * and an optional recovery. Finishing a sale runs a CompletableFuture chain: validation and
 * rounding, then coupon reservation, then either a provider checkout request or
 * onHandlePaymentDone. onHandlePaymentDone saves the order and continues through loyalty coins,
 * coupon use and onSaveOrderSuccess, which flushes and refreshes the basket. Vouchers and loyalty
 * cards change the same order object and end in a recalculation and refresh, so most methods
 * expect the productorder field to have been set by init or loadProductorder.
 */
package com.tormetra.android.pos.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.View;

import androidx.core.util.Pair;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoDialogListener;
import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.BuildConfig;
import com.tormetra.android.pos.DataManager;
import com.tormetra.android.pos.LogUtils;
import com.tormetra.android.pos.R;
import com.tormetra.android.pos.WiposPrintUtils;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.helper.EspressoIdlingResource;
import com.tormetra.android.pos.helper.PaymentHelper;
import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.android.pos.helper.SignageRequestHeaderProvider;
import com.tormetra.android.pos.helper.VoucherBasketHelper;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.manager.BasketDiscountManager;
import com.tormetra.android.pos.model.NonCashDiscountMode;
import com.tormetra.android.pos.model.SaveOrderError;
import com.tormetra.android.pos.payment.IPaymentServiceProvider;
import com.tormetra.android.pos.payment.PSPCheckoutParams;
import com.tormetra.android.pos.payment.PSPLoginParams;
import com.tormetra.android.pos.payment.PSPRecoveryParams;
import com.tormetra.android.pos.payment.PSPRefundParams;
import com.tormetra.android.pos.payment.PSPRefundResponse;
import com.tormetra.android.pos.payment.PSPRefundResponseCallback;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.repository.BasketRepository;
import com.tormetra.android.pos.repository.BoothRepository;
import com.tormetra.android.pos.repository.BoothconfigRepository;
import com.tormetra.android.pos.repository.CashbookRepository;
import com.tormetra.android.pos.repository.CouponRepository;
import com.tormetra.android.pos.repository.DiscountRepository;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.LocationStockRepository;
import com.tormetra.android.pos.repository.LoyaltyCardRepository;
import com.tormetra.android.pos.repository.OfferRepository;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.android.pos.repository.PaymentRepository;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.android.pos.repository.PreorderRepository;
import com.tormetra.android.pos.repository.PrincipalRepository;
import com.tormetra.android.pos.repository.ProductBaseunitRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.ProductviewRepository;
import com.tormetra.android.pos.repository.SelfpickerRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.util.WiposAppUtils;
import com.tormetra.android.pos.util.WiposUtils;
import com.tormetra.android.pos.voucher.ApplyBasketPercentageVoucher;
import com.tormetra.android.pos.voucher.VoucherValidator;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;
import com.tormetra.android.pos.wicloud.model.coupon.CouponType;
import com.tormetra.android.pos.wicloud.model.coupon.DiscountType;
import com.tormetra.android.pos.wicloud.model.coupon.FailedCoupon;
import com.tormetra.android.pos.wicloud.model.coupon.Redeeming;
import com.tormetra.android.pos.wicloud.model.coupon.ReserveCouponsResult;
import com.tormetra.android.pos.wicloud.model.coupon.SalesUnit;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;
import com.tormetra.android.print.PrintUtils;
import com.tormetra.android.signage.SignageBasket;
import com.tormetra.android.view.BaseClickListener;
import com.tormetra.android.view.OnSingleClickListener;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.NonCashDiscountInfo;
import com.tormetra.base.pojo.Offer;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.Paymenttype;
import com.tormetra.base.pojo.Preorderitem;
import com.tormetra.base.pojo.Product;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productorderloyalty;
import com.tormetra.base.pojo.Productviewgroupitem;
import com.tormetra.base.pojo.Selfpicker;
import com.tormetra.base.pojo.system.Businesscasetype;
import com.tormetra.pos.calc.PosCalculationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;

public class BasketViewModel extends AndroidViewModel {

    private static final String LOGTAG = BasketViewModel.class.getName();

    private final OfferRepository offerRepository;
    private final BasketRepository basketRepository;
    private final ProductviewRepository productviewRepository;
    private final PackingunitRepository packingunitRepository;
    private final PaymentRepository paymentRepository;
    private final SelfpickerRepository selfpickerRepository;
    private final LoyaltyCardRepository loyaltyCardRepository;
    private final CouponRepository couponRepository;
    /**
     * Injected formatter used for every money text this class builds: totals, offer prices,
     * discount values, rounding values and position sums.
     */
    private final NumberFormat currencyFormatter;
    private final BoothconfigRepository boothconfigRepository;
    private final WicashPreferencesRepository preferencesRepository;
    private final PaymentServiceProviderRepository pspRepository;
    private final PrincipalRepository principalRepository;
    private final ProductorderRepository productorderRepository;
    private final CashbookRepository cashbookRepository;
    private final PreorderRepository preorderRepository;
    private final LocationStockRepository locationStockRepository;
    private final BoothRepository boothRepository;
    private final SettingsDao settingsDao;
    /**
     * Publishes the same object as the productorder field each time loadProductorder runs, so
     * observers receive the live order instance.
     */
    private final MutableLiveData<Productorder> productorderLive = new MutableLiveData<>();
    /**
     * Payment summaries keyed by payment type id, rebuilt in full by createPaymentMap whenever
     * payments change.
     */
    private final MutableLiveData<LongSparseArray<PaymentView>> paymentsLive = new MutableLiveData<>();
    private final MutableLiveData<List<Productorderitem>> orderitemsLive = new MutableLiveData<>();
    /**
     * Set only from updateFinishBuyBtnState or setShowFinishBuyBtn; it says whether the sale is
     * paid far enough to be finished.
     */
    private final MutableLiveData<Boolean> showFinishBuyBtn = new MutableLiveData<>();
    private final ObservableField<Boolean> securedWithTSE = new ObservableField<>();
    private final MutableLiveData<Boolean> finishBuyBtnEnabled = new MutableLiveData<>();
    private final ObservableField<Boolean> showEcSuitableBtn = new ObservableField<>();
    private final MutableLiveData<Double> changeObs = new MutableLiveData<>();
    private final MutableLiveData<String> basketItemCountObs = new MutableLiveData<>();
    private final ObservableField<Boolean> isPaySuitableEnabled = new ObservableField<>();
    /**
     * true while a sale is being saved; hidden again by onRefreshBasket,
     * onBasketSumWarningDialogNo and init.
     */
    private final MutableLiveData<Boolean> showingSaveDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showingCancelSaveDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showAddDiscountDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showBasketSumWarningDialog = new MutableLiveData<>();
    private final MutableLiveData<SaveOrderError> onSavedOrderFailed = new MutableLiveData<>();
    private final MutableLiveData<PSPLoginParams> onPspLogin = new MutableLiveData<>();
    private final MutableLiveData<PSPCheckoutParams> onPspCheckout = new MutableLiveData<>();
    private final MutableLiveData<Productviewgroupitem> triggerPendingNewProductviewgroupitem = new MutableLiveData<>();
    private final MutableLiveData<Integer> scrollToItemPos = new MutableLiveData<>();
    private final MutableLiveData<Productorder> printSavedOrder = new MutableLiveData<>();
    private final MutableLiveData<List<Long>> showSelfpickerGroupsDialog = new MutableLiveData<>();
    private final MutableLiveData<Integer> showErrorDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showOrHideNumpad = new MutableLiveData<>();
    private final ObservableField<Boolean> showLoyaltyCard = new ObservableField<>();
    private final MutableLiveData<CustomerCard> shouldApplyCustomerCardDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showCouponDialog = new MutableLiveData<>();
    private final MutableLiveData<String> loyaltyCardId = new MutableLiveData<>();
    private final MutableLiveData<Integer> loyaltyCardAvailableCoins = new MutableLiveData<>();
    private final MutableLiveData<Integer> loyaltyCardMessageResId = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showVoucherCodeDialog = new MutableLiveData<>();
    private final MutableLiveData<Pair<Boolean, Coupon>> showVoucherSelectItemDialog = new MutableLiveData<>();
    private final MutableLiveData<Pair<Boolean, Coupon>> showSinglePurposeVoucherSelectItemDialog = new MutableLiveData<>();
    private final MutableLiveData<String> activeBasketVoucherText = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showActiveBasketVoucher = new MutableLiveData<>();
    private final MutableLiveData<Boolean> activeBasketVoucherRemovable = new MutableLiveData<>();
    private final MutableLiveData<List<FailedCoupon>> onReserveCouponsFailed = new MutableLiveData<>();
    private final MutableLiveData<String> showRecoveryNeededDialog = new MutableLiveData<>();
    private final MutableLiveData<String> showRecoverySuccessDialog = new MutableLiveData<>();
    /**
     * Carries a callback rather than a flag: the view shows its dialog and runs the callback,
     * which performs the actual refund through doRefundRollback.
     */
    private final MutableLiveData<OnHandleRefundRollbackCallback> showHandleRefundRollbackDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showNoProductFoundDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showFullDiscountCanceledDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showFullDiscountChangedDialog = new MutableLiveData<>();
    /**
     * Filled from a preference when a card checkout starts and cleared by
     * disableCancelPaymentButton.
     */
    private final MutableLiveData<Boolean> isCancelPaymentAllowed = new MutableLiveData<>();

    private View.OnClickListener onFinishBuyBtnClickListener;
    private View.OnClickListener onFlushBasketBtnClickListener;
    /**
     * Current basket order, replaced by loadProductorder from BasketRepository. It may be null
     * before init or when the repository holds no order, and many methods dereference it without a
     * check.
     */
    private Productorder productorder;
    private DataManager dataManager;
    private final NumberFormat percentageFormatter = WiposAppUtils.getPercentageFormatter();
    /**
     * Compared with settingsDao.getShowQrCodeMode(); any other mode makes the signage show the
     * online receipt code instead of the fiscal code.
     */
    private final int SHOW_FISCAL_QRCODE_ON_SIGNAGE = 3;

    /**
     * Amount typed on the numpad, kept by showVoucherDialog until the voucher code arrives in
     * getCouponByVouchercode; onHandleVoucherDone clears it together with packingunitIdCache.
     */
    private Double inputValueCache;
    private Long packingunitIdCache;
    /**
     * Start time of the current finish-buy, set in doFinishBuy and used only for the duration log
     * in onRefreshBasket; before any finish-buy it is 0.
     */
    private long start;
    /**
     * Field-injected members are assigned after the constructor returns, so the constructor must
     * not use them; only the constructor parameters are available there.
     */
    @Inject
    ProductBaseunitRepository productBaseunitRepository;
    @Inject
    DiscountRepository discountRepository;
    private VoucherValidator voucherValidator;

    /**
     * Coupon and customer card handed over before init; init applies each one once and then sets
     * it back to null.
     */
    private Coupon initCoupon;
    private CustomerCard initCustomerCard;
    @Inject
    VoucherBasketHelper voucherBasketHelper;
    /**
     * Stays null unless the TSE preference was on when this view model was built; it is passed as
     * is to saveOrderAndHandleFiscalisation.
     */
    private TSEServiceConnection tseConnection;
    @Inject
    PaymentHelper paymentHelper;
    /**
     * Mirror of the basket on the customer signage; after a successful save it is cleared and
     * given the receipt QR code.
     */
    public final SignageBasket signageBasket;
    @Inject
    LicenceRepository licenceRepository;

    /**
     * Set by cancelPayment and reset at the start of each finish-buy and by flushOrder.
     * onHandlePaymentDone checks it and throws before any save starts.
     */
    private AtomicBoolean isPaymentCancelled = new AtomicBoolean(false);
    /**
     * Holds the completed head future of the chain built in onFinishBuyBtn; the later stages are
     * chained onto it and not stored.
     */
    private CompletableFuture<Productorder> saveOrderFuture;
    @Inject
    BasketDiscountManager basketDiscountManager;

    @Inject
    ProductorderHelper productorderHelper;
    /**
     * Not final and replaceable through setShowFlushBasketBtn; observers attached to the old
     * instance do not see values posted to a replacement.
     */
    private MutableLiveData<Boolean> showFlushBasketBtn = new MutableLiveData<>();
    private MutableLiveData<Boolean> showTSEBadge = new MutableLiveData<>();

    /**
     * Formats selfpicker tare weights in the message built by
     * getSelfpickerGroupNotCompletedMessage.
     */
    private final NumberFormat weightFormatterKG = WiposUtils.getWeightFormatteKG();

    @Inject
    public BasketViewModel(Application application,
                           OfferRepository offerRepository,
                           BasketRepository basketRepository,
                           ProductviewRepository productviewRepository,
                           PackingunitRepository packingunitRepository,
                           PaymentRepository paymentRepository,
                           SelfpickerRepository selfpickerRepository,
                           NumberFormat currencyFormatter,
                           BoothconfigRepository boothconfigRepository,
                           WicashPreferencesRepository preferencesRepository,
                           PaymentServiceProviderRepository pspRepository,
                           PrincipalRepository principalRepository,
                           ProductorderRepository productorderRepository,
                           CashbookRepository cashbookRepository,
                           PreorderRepository preorderRepository,
                           LocationStockRepository locationStockRepository,
                           BoothRepository boothRepository,
                           SettingsDao settingsDao,
                           LoyaltyCardRepository loyaltyCardRepository,
                           CouponRepository couponRepository, VoucherValidator voucherValidator,
                           DataManager dataManager) {
        // AndroidViewModel keeps the Application, which the class later uses for resources,
        // strings and the signage context.
        super(application);
        this.offerRepository = offerRepository;
        this.basketRepository = basketRepository;
        this.productviewRepository = productviewRepository;
        this.packingunitRepository = packingunitRepository;
        this.paymentRepository = paymentRepository;
        this.selfpickerRepository = selfpickerRepository;
        this.currencyFormatter = currencyFormatter;
        this.boothconfigRepository = boothconfigRepository;
        this.preferencesRepository = preferencesRepository;
        this.pspRepository = pspRepository;
        this.principalRepository = principalRepository;
        // Each view model owns its own signage basket, built with the application context.
        this.signageBasket = new SignageBasket(application, new SignageRequestHeaderProvider());

        // The TSE connection is decided once here; a preference change later does not create or
        // drop it for this instance.
        if (preferencesRepository.isTSEUsed()) {
            this.tseConnection = new TSEServiceConnection(application);
        }

        this.productorderRepository = productorderRepository;
        this.cashbookRepository = cashbookRepository;
        this.preorderRepository = preorderRepository;
        this.locationStockRepository = locationStockRepository;
        this.boothRepository = boothRepository;
        this.settingsDao = settingsDao;

        this.loyaltyCardRepository = loyaltyCardRepository;
        this.couponRepository = couponRepository;
        this.voucherValidator = voucherValidator;
        this.dataManager = dataManager;
    }

    /**
     * Resets the screen state and reloads the basket. Order matters: loadProductorder must run
     * first because the item, loyalty and voucher updates read the productorder field. Any
     * exception is logged and rethrown to the caller.
     */
    public void init(Context context) {
        try {
            // Enables the pay-suitable button and shows the card button only when the booth config
            // allows non-cash payment.
            handleSuitableCashButtons();
            hideSaveDialog();
            hideCancelBasketSaveDialog();
            showAddDiscountDialog.postValue(false);
            loadProductorder();
            // With no order, items, loyalty card and voucher banner are left untouched; the change
            // still falls back to 0.0 and the finish button is hidden.
            if (productorder != null) {
                loadOrderitems();
                updateLoyaltyCard();
                updateActiveBasketVoucher();
            }
            updateChangeAndFinishBuyBtnVisibility();
            // With both a coupon and a card, the voucher is handled before the card dialog is
            // posted, and the loyalty values are refreshed first only when no loyalty record is
            // active yet.
            if (initCoupon != null && initCustomerCard != null) {
                if (basketRepository.getActiveProductorderloyalty() == null) {
                    updateLoyaltyCard();
                }
                onHandleVoucher(initCoupon, context);
                // Cleared right after use so a later init, for example from onRefreshBasket, does
                // not apply the same voucher twice.
                initCoupon = null;
                onHandleCustomerCard(initCustomerCard);
                initCustomerCard = null;
            } else if (initCustomerCard != null) {
                onHandleCustomerCard(initCustomerCard);
                initCustomerCard = null;
            } else if (initCoupon != null) {
                if (basketRepository.getActiveProductorderloyalty() == null) {
                    updateLoyaltyCard();
                }

                onHandleVoucher(initCoupon, context);
                initCoupon = null;
            }
        } catch (Exception e) {
            WiLog.e(e);
            // The exception still reaches the caller, so onRefreshBasket and the click handlers
            // see it after it has been logged.
            throw e;
        }
    }


    /**
     * Must be called before init to take effect; init consumes and clears the value.
     */
    public void setInitCustomerCard(CustomerCard customerCard) {
        initCustomerCard = customerCard;
    }

    public void setInitCoupon(Coupon coupon) {
        initCoupon = coupon;
    }

    /**
     * Posts the apply-card dialog only for a card with an id whose card id differs from the card
     * already on the order; null cards and the card already applied are ignored.
     */
    private void onHandleCustomerCard(CustomerCard customerCard) {
        if (customerCard != null) {
            if (customerCard.getId() != null) {
                Productorderloyalty productorderloyalty = basketRepository.getActiveProductorderloyalty();
                if (productorderloyalty == null || !productorderloyalty.getCardid().equals(customerCard.getCardId())) {
                    shouldApplyCustomerCardDialog.postValue(customerCard);
                }
            }
        }
    }

    private void handleSuitableCashButtons() {
        isPaySuitableEnabled.set(true);
        showEcSuitableBtn.set(boothconfigRepository.isNonCashPaymenAllowed());
    }

    private void loadOrderitems() {
        // Publishes the order's own item list without a null check; callers make sure productorder
        // is set.
        orderitemsLive.postValue(productorder.getOrderItems());
    }

    private void loadProductorder() {
        // Replaces the cached order with the repository's current one and rebuilds the payment map
        // only when an order exists.
        this.productorder = basketRepository.getProductorder();
        this.productorderLive.postValue(productorder);
        if (productorder != null) {
            loadPayment();
        }
    }

    /**
     * Refreshes the item counter, the TSE badge and the flush button together. The counter counts
     * items that are not cancelled and is left as it was when there is no order.
     */
    public void updateItemCounter() {
        if (productorder != null) {
            basketItemCountObs.postValue(String.valueOf(productorder.getNotCanceledItemCount()));
        }
        updateTSEBadge();
        // The flush button is shown only when the setting does not hide it and the order exists
        // and is not empty.
        showFlushBasketBtn.postValue(!settingsDao.hideFlushBasketBtn() && productorder != null && !productorder.isEmpty());
    }

    /**
     * The badge is shown only while TSE is in use and the basket has content. The secured flag is
     * set once the order's transaction future settles: true when the order got a TSE transaction
     * number, false when the future failed.
     */
    private void updateTSEBadge() {
        if (preferencesRepository.isTSEUsed()) {
            if (productorder != null && !productorder.isEmpty()) {
                // Runs when the transaction future completes, possibly on another thread, which is
                // why showTSEBadge is updated with postValue.
                productorder.getTransactionFuture().thenApply(scuTransaction -> {
                    showTSEBadge.postValue(true);
                    securedWithTSE.set(productorder.getTsetransactionnumber() != null);
                    return null;
                }).exceptionally((error) -> {
                    showTSEBadge.postValue(true);
                    securedWithTSE.set(false);
                    return null;
                });
            } else {
                // An empty basket counts as secured so the UI shows no warning state while the
                // badge is hidden.
                securedWithTSE.set(true);
                showTSEBadge.postValue(false);
            }
        } else {
            showTSEBadge.postValue(false);
        }
    }

    public MutableLiveData<String> getBasketItemCountObs() {
        return basketItemCountObs;
    }

    /**
     * Same as loadOrderitems but public; it throws when productorder is null.
     */
    public void updateOrderitems() {
        orderitemsLive.postValue(productorder.getOrderItems());
    }

    private void loadPayment() {
        paymentsLive.postValue(createPaymentMap());
    }
    public MutableLiveData<Boolean> getShowBasketSumWarningDialog() {
        return showBasketSumWarningDialog;
    }

    /**
     * Groups payments by type id and sums their given amounts. Example: two entries of type 1
     * giving 5.0 and 3.0 produce one PaymentView of 8.0 labelled with the type's description. The
     * Paymenttype is fetched for every entry but used only when the group is first created.
     */
    private LongSparseArray<PaymentView> createPaymentMap() {
        LongSparseArray<PaymentView> paymentMap = new LongSparseArray<>();
        for (ProductorderPaymenttype productorderPaymenttype : productorder.getProductorderpayments()) {
            PaymentView paymentView = paymentMap.get(productorderPaymenttype.getPaymenttype_id());
            Paymenttype paymenttype = paymentRepository.getPaymenttypeById(productorderPaymenttype.getPaymenttype_id());
            if (paymentView == null) {
                paymentView = new PaymentView(paymenttype.getDescription(), productorderPaymenttype.getGiven());
            } else {
                paymentView.setAmount(paymentView.getAmount() + productorderPaymenttype.getGiven());
            }
            paymentMap.put(productorderPaymenttype.getPaymenttype_id(), paymentView);
        }
        return paymentMap;
    }

    public LiveData<Productorder> getProductorderLive() {
        return productorderLive;
    }

    public Productorder getProductorder() {
        return productorder;
    }

    public MutableLiveData<Integer> getScrollToItemPos() {
        return scrollToItemPos;
    }

    /**
     * A new listener is built per call. It books the button's fixed amount as payment type 1, with
     * the confirm flag false passed through to PaymentHelper.
     */
    public View.OnClickListener onDirectPayBtnClicked(Double amount) {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View view) {
                handlePaymentWithConfirmation(view.getContext(), 1L, amount, false);
            }
        };
    }

    /**
     * Books the negated button amount, so a long press on a 5.0 button books -5.0 and undoes one
     * short press. Returning true tells Android the long click was consumed.
     */
    public boolean onDirectPayBtnLongClick(Double amount) {

        paymentHelper.handlePayment(productorder, 1L, -amount, false);
        loadPayment();
        updateChangeAndFinishBuyBtnVisibility();
        return true;
    }

    /**
     * Refreshes change, finish-button state and counters in this order after any payment change.
     */
    private void updateChangeAndFinishBuyBtnVisibility() {
        updateChange();
        updateFinishBuyBtnState();
        updateItemCounter();
    }

    /**
     * Falls back to 0.0 when no order is loaded, so the change display never receives null.
     */
    public void updateChange() {
        if (getProductorder() != null) {
            changeObs.postValue(getProductorder().getChange());
        } else {
            changeObs.postValue(0.0d);
        }
    }

    /**
     * Called when the user declines the basket-sum warning: the sale is not saved, the save
     * dialogs close and the finish button is enabled again.
     */
    public void onBasketSumWarningDialogNo() {
        hideSaveDialog();
        hideCancelBasketSaveDialog();
        setFinishBuyBtnEnabledValue(true);
    }

    /**
     * The flag is what stops a sale in progress: onHandlePaymentDone checks it before saving.
     * saveOrderFuture is the already completed head of the chain.
     */
    public void cancelPayment() {

        isPaymentCancelled.set(true);
        if (saveOrderFuture != null) {
            saveOrderFuture.cancel(true);
        }
    }

    /**
     * Throws, rather than returning a flag, so that a cancel inside the future chain lands in its
     * exceptionally handler.
     */
    private void checkPaymentCancellation() {
        if (isPaymentCancelled.get()) {
            throw new CancellationException("Zahlung abgebrochen");
        }
    }

    /**
     * Runs the save pipeline for the repository's current order. Validation runs asynchronously,
     * then coupon reservation, then a branch: card orders go to the provider checkout and return
     * null, others go to onHandlePaymentDone. Any exception in any stage ends in
     * onSaveOrderFailed.
     */
    public void onFinishBuyBtn(boolean reserveCoupons, Context context) {

        WiLog.i(LOGTAG, "onFinishBuyBtn:" + LogUtils.getCurrentThreadName());
        // Reset first so a cancel left over from an earlier sale does not abort this one.
        isPaymentCancelled.set(false);
        final Productorder productorder = basketRepository.getProductorder();
        // A completed future is the starting point, so the validation stage runs on the future
        // library's default async executor instead of the calling thread.
        saveOrderFuture = CompletableFuture.completedFuture(productorder);
        saveOrderFuture
                .thenApplyAsync((currentOrder) -> {
                    WiLog.w("SaveOrder", "saveOrderFuture.validateOrder");
                    productorderRepository.prepareProductorderToSave(currentOrder);
                    basketDiscountManager.applyRounding(currentOrder, context);
                    basketDiscountManager.applyNonCashDiscountPosition(this.productorder);
                    productorderRepository.validate(currentOrder);
                    return currentOrder;
                })
                .thenCompose((order -> {
                    WiLog.w("SaveOrder", "saveOrderFuture.reserveCoupons");
                    return reserveCoupons ? couponRepository.reserveCoupons(order) : CompletableFuture.completedFuture(new ReserveCouponsResult());
                }))
                .thenApply((reserveCouponsResult -> {

                    WiLog.i(LOGTAG, "reserveCouponsResult:" + LogUtils.getCurrentThreadName());
                    WiLog.w("SaveOrder", "saveOrderFuture.reserveCouponsResult");
                    // A null result falls through to return null, so no save is started.
                    if (reserveCouponsResult != null) {
                        final List<FailedCoupon> failed = reserveCouponsResult.getFailed();
                        if (failed == null || failed.isEmpty()) {
                            // Card orders stop here: the provider login or checkout is requested
                            // and the save starts later from that flow, so null is returned to
                            // skip onHandlePaymentDone in this chain.
                            if (productorder != null && productorder.isNonCashPayment()) {
                                handleNonCashPayment(productorder);
                                if (BuildConfig.IS_TESTING.get()) {
                                    EspressoIdlingResource.decrementIfNotIdle();
                                }
                                return null;
                            } else {
                                return productorder;
                            }
                        } else {
                            // Failed coupons are shown to the user and the chain returns null, so
                            // the order is neither paid nor saved.
                            onReserveCouponsFailed.postValue(failed);
                            if (BuildConfig.IS_TESTING.get()) {
                                EspressoIdlingResource.decrementIfNotIdle();
                            }
                        }
                    }
                    return null;
                }))
                .thenApply((myOrder -> {
                    WiLog.i(LOGTAG, "BasketViewModel.onHandlePaymentDone:" + LogUtils.getCurrentThreadName());
                    // null from the previous stage means the sale was stopped or handed to the
                    // card flow; only a real order is saved.
                    if (myOrder != null) {
                        onHandlePaymentDone(myOrder, context);
                    }
                    return null;
                }))
                .exceptionally((e) -> {

                    // Exceptions thrown inside a stage reach this handler wrapped in a
                    // CompletionException, so both the exception and its cause are checked for a
                    // user cancel.
                    if (e instanceof CancellationException || e.getCause() instanceof CancellationException) {
                        WiLog.i("SaveOrder", "Kauf wurde vom User abgebrochen.");
                    }else{
                        WiLog.e(e, true);
                    }
                    // A user cancel also goes through the failure path, so the save dialog is
                    // closed and the finish button is enabled again by the view.
                    onSaveOrderFailed(e.getMessage(), false);
                    return null;
                });
    }

    public MutableLiveData<List<FailedCoupon>> getOnReserveCouponsFailed() {
        return onReserveCouponsFailed;
    }

    public MutableLiveData<SaveOrderError> getOnSavedOrderFailed() {
        return onSavedOrderFailed;
    }

    public MutableLiveData<PSPLoginParams> getOnPspLogin() {
        return onPspLogin;
    }

    public MutableLiveData<PSPCheckoutParams> getOnPspCheckout() {
        return onPspCheckout;
    }

    /**
     * Builds the error text shown to the user and posts it as a SaveOrderError. For card orders
     * the text also reports the refund state of the first payment entry. The flag decides whether
     * the user is told the sale will be removed or should be saved again.
     */
    public void onSaveOrderFailed(String message, boolean wasSavedFailedOnLocalPersistence) {
        if (BuildConfig.IS_TESTING.get()) {
            EspressoIdlingResource.decrementIfNotIdle();
        }

        StringBuilder errorMessage;
        // A null message starts the text empty so later appends still work.
        if (message == null) {
            errorMessage = new StringBuilder("");
        } else {
            errorMessage = new StringBuilder(message);
        }
        // Refund details are added only when the order has payments and is a card order; only the
        // first payment entry is inspected.
        if(getProductorder().hasPayments() && getProductorder().isNonCashPayment()){

            ProductorderPaymenttype productorderPaymenttype =  getProductorder().getProductorderpayments().get(0);
            errorMessage.append("\n \n");

            if(productorderPaymenttype != null &&  productorderPaymenttype.getPaymenttransactioncode() != null){
                errorMessage.append("Für diesen Verkauf wurde eine EC-Kartenzahlung erfasst (Transaktions-ID:");
                errorMessage.append(productorderPaymenttype.getPaymenttransactioncode());
                errorMessage.append(")");

                errorMessage.append("\n \n");
                errorMessage.append("Die Erstattung dieser Transaktion war ");
                // A refund counts as failed when it has no status or its status text starts with
                // the ERROR or FAILED code, which is the text doRefundRollback stores on error.
                // Any other status is reported as successful.
                if(productorderPaymenttype.getRefundstatus() == null || productorderPaymenttype.getRefundstatus().startsWith(IPaymentServiceProvider.PSPRefundResponseCodes.ERROR.toString())
                        || productorderPaymenttype.getRefundstatus().startsWith(IPaymentServiceProvider.PSPRefundResponseCodes.FAILED.toString())){
                    errorMessage.append("fehlerhaft. (Status:");
                    errorMessage.append(productorderPaymenttype.getRefundstatus());
                    errorMessage.append(".");
                    errorMessage.append("\nBitte notieren Sie sich die angezeigte Transaktions-ID und teilen Sie diese Ihrem Betrieb mit, damit dieser die Erstattung veranlassen kann.");
                }else{
                    errorMessage.append("erfolgreich.");
                    errorMessage.append(productorderPaymenttype.getRefundstatus());
                }


            }
        }
        // true is passed when the save itself failed in onHandlePaymentDone or a recalculation
        // failed in removeVouchersByCode; false when the pipeline failed before the order was
        // saved.
        if (wasSavedFailedOnLocalPersistence) {
            errorMessage.append("\n \nDer fehlerhafte Verkauf wird nun aus dem Warenkorb entfernt. Bitte geben Sie den Verkauf anschließend erneut ein, um ihn zu speichern.");
        } else {
            errorMessage.append("\n \nBitte probieren Sie erneut den Verkauf zu speichern");
        }
        WiLog.w(LOGTAG, errorMessage.toString());

        // The built text is inserted into the localized saved_order_failed string, which must
        // contain a single format placeholder.
        message = String.format(getApplication().getResources().getString(R.string.saved_order_failed), errorMessage);

        SaveOrderError saveOrderError = new SaveOrderError(message, wasSavedFailedOnLocalPersistence);
        onSavedOrderFailed.postValue(saveOrderError);

        // remove the rounding item after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            basketDiscountManager.removeRoundingItem(productorder);
        }, 100);
    }

    public MutableLiveData<List<Long>> getShowSelfpickerGroupsDialog() {
        return showSelfpickerGroupsDialog;
    }

    /**
     * Returns the repository's implementation for the current provider; it may be null when none
     * is set up.
     */
    public IPaymentServiceProvider getCurrentPaymentserviceproviderImpl() {
        return pspRepository.getCurrentPaymentserviceproviderImpl();
    }

    /**
     * Starts the card payment for an order. A missing provider does nothing, practise mode with a
     * provider other than the one tagged default fails the sale, a logged-out provider triggers a
     * login request, and a logged-in one gets checkout parameters.
     */
    public void handleNonCashPayment(Productorder productorder) {

        WiLog.i(LOGTAG, "handleNonCashPayment:" + LogUtils.getCurrentThreadName());
        // Whether the view may offer a cancel button during the card payment comes from a
        // preference at the moment the checkout starts.
        isCancelPaymentAllowed.postValue(preferencesRepository.isShowCancelPaymentButtonActive());

        Paymentserviceprovider psp = pspRepository.getCurrentPaymentserviceprovider();
        if (psp != null) {
            final IPaymentServiceProvider pspImpl = pspRepository.getCurrentPaymentserviceproviderImpl();
            // Practise mode allows only the provider whose tag is "default"; any other provider
            // ends the sale through onSaveOrderFailed.
            if (preferencesRepository.isPractisemode() && !pspImpl.getServiceProviderTag().equals("default")) {
                onSaveOrderFailed("Aktuelle eingestellter Zahlungsdienstleister im Übungsmodus nicht verfügbar", false);
            } else {
                if (!pspImpl.isLoggedin()) {
                    WiLog.i(LOGTAG, "handleNonCashPayment.psp.isloggedin=false");
                    // Only the login request is posted; the view is expected to continue with
                    // checkout after logging in.
                    onPspLogin.postValue(new PSPLoginParams(null, psp.getPrincipal_id(), true));
                } else {
                    WiLog.i(LOGTAG, "handleNonCashPayment.psp.isloggedin=true");
                    final String boothName = boothRepository.getBoothName();
                    final String cashdeskNumber = String.valueOf(preferencesRepository.getCashdesknumber());
                    String note = "Verkauf K-Nr.: " + cashdeskNumber + " am Standort: " + boothName;
                    // The checkout always uses the first payment entry of the order, and the note
                    // carries the cash desk number and booth name.
                    PSPCheckoutParams pspCheckoutParams = new PSPCheckoutParams(null,
                            psp,
                            productorder.getProductorderpayments().get(0),
                            null,
                            note);

                    pspCheckoutParams.addInfo("Standname", boothName);
                    pspCheckoutParams.addInfo("Kassennummer", cashdeskNumber);

                    onPspCheckout.postValue(pspCheckoutParams);
                }
            }
        }
    }

    public void disableCancelPaymentButton() {
        isCancelPaymentAllowed.postValue(false);
    }

    /**
     * Saves the order with fiscalisation and then runs loyalty coins, coupon use and
     * onSaveOrderSuccess in sequence. A failed save for a card order first tries to refund the
     * card, then reports the failure as a failed local save.
     */
    public void onHandlePaymentDone(Productorder productorder, Context context) {
        WiLog.i(LOGTAG, "onHandlePaymentDone:" + LogUtils.getCurrentThreadName());
        if (BuildConfig.IS_TESTING.get()) {
            EspressoIdlingResource.incrementIfIdle();
        }
        WiLog.i(LOGTAG, "onHandlePaymentDone:afterIdlingResource:" + LogUtils.getCurrentThreadName());
        // Throws CancellationException when cancelPayment was called; from the finish-buy chain it
        // lands in that chain's exceptionally handler, while other callers receive it directly.
        checkPaymentCancellation();
        productorderRepository.saveOrderAndHandleFiscalisation(productorder, tseConnection)
                .exceptionally((paymentError) -> {
                    WiLog.e(LOGTAG, "saveOrderFailed", paymentError, true);
                    if (productorder.isNonCashPayment()) {
                        handleRefundRollback(productorder, () -> onSaveOrderFailed(paymentError.getMessage(), true));
                    } else {
                        onSaveOrderFailed(paymentError.getMessage(), true);
                    }
                    return null;
                })
                .thenApplyAsync((myOrder) -> {
                    if (myOrder != null) {
                        collectCoins(myOrder, context);
                    }
                    return myOrder;
                })
                .exceptionally((throwable) -> {
                    WiLog.e(throwable);
                    return null;
                });
    }

    /**
     * Decides whether a refund is needed after a failed save. The callback is always invoked once:
     * right away when no refund is needed or no provider exists, or after the provider answers.
     */
    private void handleRefundRollback(Productorder productorder, OnHandleRefundRollbackDoneCallback callback) {
        boolean needRefund = paymentHelper.needRefundOnSaveError(productorder);
        if (needRefund) {
            ProductorderPaymenttype refundPayment = productorder.getProductorderpayments().get(0);
            Paymentserviceprovider paymentserviceprovider = pspRepository.getCurrentPaymentserviceprovider();
            IPaymentServiceProvider ipaymentserviceprovider = pspRepository.getCurrentPaymentserviceproviderImpl();

            // Without a current provider, or without an implementation for it, no refund is
            // attempted and the failure is reported at once.
            if (paymentserviceprovider == null || ipaymentserviceprovider == null) {
                callback.onRefundRollbackDone();
                return;
            }

            // Providers that need the card for a refund wait for the user: the refund runs only
            // when the view invokes the posted callback.
            if (ipaymentserviceprovider.needsCardForRefund()) {
                showHandleRefundRollbackDialog.postValue(() -> {
                    doRefundRollback(paymentserviceprovider, ipaymentserviceprovider, refundPayment, callback);
                });
            } else {
                doRefundRollback(paymentserviceprovider, ipaymentserviceprovider, refundPayment, callback);
            }
        } else {
            // No refund needed, so the failure is reported without contacting the provider.
            callback.onRefundRollbackDone();
        }
    }

    /**
     * Requests the refund from the provider for the given payment entry and records the outcome on
     * that entry, so onSaveOrderFailed can report it.
     */
    private void doRefundRollback(Paymentserviceprovider paymentserviceprovider,
                                  IPaymentServiceProvider ipspImpl,
                                  ProductorderPaymenttype refundPayment,
                                  OnHandleRefundRollbackDoneCallback callback) {
        ipspImpl.refundPayment(new PSPRefundParams(
                getApplication().getApplicationContext(),
                paymentserviceprovider.getPrincipal_id(),
                paymentserviceprovider,
                refundPayment,
                settingsDao.actionOnRefundNonCashPaymentFailed(),
                null, true), new PSPRefundResponseCallback() {
            @Override
            public void onSuccess(PSPRefundResponse pspRefundResponse) {
                // On success the provider's own status text is kept; a null response leaves the
                // status unchanged.
                if (pspRefundResponse != null) {
                    refundPayment.setRefundstatus(pspRefundResponse.getRefundStatus());
                }
                callback.onRefundRollbackDone();
            }

            @Override
            public void onError(PSPRefundResponse pspRefundResponse) {
                // On error the ERROR code text is stored, which onSaveOrderFailed treats as a
                // failed refund. With a null response the status stays as it was; a status that is
                // still null also counts as failed there.
                if (pspRefundResponse != null) {
                    refundPayment.setRefundstatus(IPaymentServiceProvider.PSPRefundResponseCodes.ERROR.toString());
                }
                callback.onRefundRollbackDone();
            }
        });
    }

    public MutableLiveData<OnHandleRefundRollbackCallback> getShowHandleRefundRollbackDialog() {
        return showHandleRefundRollbackDialog;
    }

    /**
     * Signals the end of a refund attempt, successful or not; used to report the save failure
     * afterwards.
     */
    interface OnHandleRefundRollbackDoneCallback {
        void onRefundRollbackDone();
    }

    /**
     * Passed to the view through showHandleRefundRollbackDialog; calling it starts the refund.
     */
    public interface OnHandleRefundRollbackCallback {
        void onRefundRollback();
    }

    /**
     * Handles loyalty after a save, then always continues to onCollectCoinsDone. A card on the
     * order collects coins; without a card only a coin calculation is stored; a receipt abortion
     * with a card skips both.
     */
    private void collectCoins(Productorder productorder, Context context) {
        Productorderloyalty productorderloyalty = productorder != null ? productorder.getProductorderloyalty() : null;
        // Receipt abortions never collect coins even when a loyalty card is on the order.
        if (productorderloyalty != null && !productorder.isReceiptAbortion()) {
            loyaltyCardRepository.collectCoins(productorder)
                    .thenApply((resultOrder) -> {
                        productorderloyalty.setState(Productorderloyalty.State.COLLECT_DONE.getId());
                        saveLoyalty(resultOrder);
                        onCollectCoinsDone(resultOrder, context);
                        return null;
                    })
                    .exceptionally((e) -> {
                        // On failure the loyalty record is kept with state COLLECT_NEEDED and the
                        // error text, the save chain continues, and the user sees a coupon error
                        // message.
                        productorderloyalty.setState(Productorderloyalty.State.COLLECT_NEEDED.getId());
                        productorderloyalty.setLasterror(loyaltyCardRepository.getErrorMessage(e));
                        saveLoyalty(productorder);
                        onCollectCoinsDone(productorder, context);
                        loyaltyCardMessageResId.postValue(R.string.CouponError);
                        return null;
                    });
        } else if (productorder != null && productorderloyalty == null) {
            // Without a card the calculated coins are stored with state MISSED; a failed
            // calculation is ignored and the chain continues.
            loyaltyCardRepository.coinCalculation(productorder)
                    .thenApply((resultOrder) -> {
                        resultOrder.getProductorderloyalty().setState(Productorderloyalty.State.MISSED.getId());
                        saveLoyalty(resultOrder);
                        onCollectCoinsDone(productorder, context);
                        return null;
                    })
                    .exceptionally((e) -> {
                        onCollectCoinsDone(productorder, context);
                        return null;
                    });
        } else {
            onCollectCoinsDone(productorder, context);
        }
    }

    /**
     * Link in the post-save chain: after loyalty, coupons are used.
     */
    private void onCollectCoinsDone(Productorder productorder, Context context) {
        useCoupons(productorder, context);
    }

    /**
     * Coupons are used only for non-abortion orders with items whose voucher origin is the coupon
     * service. A failure stores the coupons with the error for a later retry, and both outcomes
     * continue to onUseCouponsDone.
     */
    private void useCoupons(Productorder productorder, Context context) {
        if (productorder != null && !productorder.isReceiptAbortion() && productorder.hasItemsWithVoucherids(CouponOrigin.COUPON_SERVICE.ordinal())) {
            couponRepository.useCoupons(productorder)
                    .thenApply((coupons) -> {
                        onUseCouponsDone(productorder, context);
                        return null;
                    })
                    .exceptionally((e) -> {
                        saveUseCouponsNeeded(productorder, couponRepository.getErrorMessage(e));
                        onUseCouponsDone(productorder, context);
                        return null;
                    });
        } else {
            onUseCouponsDone(productorder, context);
        }
    }

    private void onUseCouponsDone(Productorder productorder, Context context) {
        onSaveOrderSuccess(productorder, context);
    }

    /**
     * Stores the order's legally required cashpoint data through CashpointDataByLawManager;
     * onSaveOrderSuccess calls it only under the TSE condition there.
     */
    private void createDFKAData(Productorder orderToSave) {

        CashpointDataByLawManager.getInstance(getApplication()).save(orderToSave);

    }

    /**
     * Only the first saved receipt number of a cashbook is stored; once set it is never
     * overwritten, and a missing cashbook is ignored.
     */
    private void setStartreceiptnumberToCashbook(Long receiptnumber) {
        Cashbook currentCashbook = cashbookRepository.getCurrentCashbookFromPrefs();
        if (currentCashbook == null) return;

        if (currentCashbook.getStartreceiptnumber() == null) {
            currentCashbook.setStartreceiptnumber(receiptnumber);
            cashbookRepository.save(currentCashbook, true, true,  true);
        }
    }

    /**
     * Items taken from a preorder mark that preorder item delivered; every other item reduces
     * stock at the configured location. A preorder flag without a preorder item id falls to the
     * stock branch.
     */
    private void handlePreorderAndStock(Productorderitem productorderitem) {
        boolean isFromPreorder = productorderitem.isFrompreorder() && productorderitem.getPreorderitem_id() != null;
        if (isFromPreorder) {
            Preorderitem preorderitem = preorderRepository.getPreorderitemById(productorderitem.getPreorderitem_id());
            if (preorderitem != null) {
                preorderitem.setDelivered(true);
                preorderRepository.updatePreorderitem(preorderitem);
            }
        } else {
            locationStockRepository.reduceStockWithBaseunitConversion(productorderitem, preferencesRepository.getLocationId());
        }
    }

    /**
     * Both a cancelled item and the item that cancels it count as cancelled.
     */
    private boolean isCanceled(Productorderitem productorderitem) {
        return productorderitem.is_canceled() || productorderitem.isIs_cancelingitem();
    }

    /**
     * Finishes the selfpicker of each non-cancelled item and collects its group id once into the
     * shared list, so the dialog later lists each group only once. The selfpicker is finished even
     * when its record lookup returns null.
     */
    private void handleSelfpicker(Productorderitem productorderitem, ArrayList<Long> selfpickerGroupIdList, long deliverytimestamp) {
        if (productorderitem.getSelfpicker_id() != null && !isCanceled(productorderitem)) {

            Selfpicker selfpicker = selfpickerRepository.getSelfpickerById(productorderitem.getSelfpicker_id());
            if (selfpicker != null) {
                Long selfpickerGroupId = selfpicker.getGroup_id();
                if (selfpickerGroupId != null && !selfpickerGroupIdList.contains(selfpickerGroupId)) {
                    selfpickerGroupIdList.add(selfpickerGroupId);
                }
            }
            selfpickerRepository.finishSelfpicker(deliverytimestamp, productorderitem.getSelfpicker_id());
        }
    }

    /**
     * A null code leaves the current signage QR code unchanged.
     */
    private void showQrCodeOnSignage(String qrCode) {
        if (qrCode != null) {
            signageBasket.setQRCode(qrCode);
        }
    }

    /**
     * Returns null for a missing or empty receipt reference; otherwise builds the online receipt
     * code from the licence data.
     */
    private String getReceiptQRCodeOnSignage(String receiptRef) {
        String receiptQrCode = null;
        if (receiptRef != null && !receiptRef.isEmpty()) {
            receiptQrCode = WiposPrintUtils.getOnlineReceiptQRCodeString(licenceRepository, receiptRef);
        }
        return receiptQrCode;
    }

    /**
     * Post-save work for a saved order: legal data, cashbook receipt number, printing, stock or
     * preorder updates, selfpickers and signage. The finally block flushes the basket and
     * refreshes the screen in every case, including receipt abortions and errors.
     */
    public void onSaveOrderSuccess(Productorder productorder, Context context) {
        WiLog.i(LOGTAG, "onSaveOrderSuccess:" + LogUtils.getCurrentThreadName());
        try {
            // Legal data is written here only when TSE is used and the order has no SCU
            // transaction; errors are logged and do not stop the rest.
            if (productorder.getScuTransaction() == null && preferencesRepository.isTSEUsed()) {
                createDFKAData(productorder);
            }
        } catch (Exception e) {
            WiLog.e(LOGTAG, "onSaveOrderSuccess: error saving dfka", e, true);
        }
        try {
            setStartreceiptnumberToCashbook(productorder.getReceiptnumber());
            // Receipt abortions are not printed and do not touch stock, selfpickers or signage,
            // but the finally block still flushes the basket.
            if (productorder.isReceiptAbortion()) return;
            printSavedOrder.postValue(productorder);
            ArrayList<Long> selfpickerGroupsToBeDisplayed = new ArrayList<>();

            // Each item is handled in its own try blocks so one failing item does not skip stock,
            // preorder or selfpicker handling for the others.
            for (Productorderitem productorderitem : productorder.getOrderItems()) {
                try {
                    handlePreorderAndStock(productorderitem);
                } catch (Exception e) {
                    WiLog.e(LOGTAG, "handlePreorderAndStock failed for item " + productorderitem.getId(), e, true);
                }
                try {
                    handleSelfpicker(productorderitem, selfpickerGroupsToBeDisplayed, productorder.getDeliverydate());
                } catch (Exception e) {
                    WiLog.e(LOGTAG, "handleSelfpicker failed for item " + productorderitem.getId(), e, true);
                }
            }
            // The group dialog is posted only when at least one selfpicker group was touched.
            if (!selfpickerGroupsToBeDisplayed.isEmpty()) {
                showSelfpickerGroupsDialog.postValue(selfpickerGroupsToBeDisplayed);
            }
            try {
                handleSignageOnSaveOrderSuccess(productorder);
            } catch (Exception e) {
                WiLog.e(LOGTAG, "handleSignageOnSaveOrderSuccess failed", e, true);
            }

        } catch (Exception e) {
            WiLog.e(e);
        } finally {
            // Flushes the basket of the order's creator, then init reloads an empty basket through
            // onRefreshBasket.
            basketRepository.flushOrder(productorder.getCreator_person_id());
            onRefreshBasket(true, context, true);
            if (BuildConfig.IS_TESTING.get()) {
                EspressoIdlingResource.decrementIfNotIdle();
            }
        }
    }

    /**
     * Mode 3 shows the fiscal QR code built from the order; any other mode shows the online
     * receipt code, which is null when the order has no receipt reference.
     */
    private String getQRCodeForSigange(Productorder productorder){
        String qrCodeForSigange = null;
        if (settingsDao.getShowQrCodeMode() == SHOW_FISCAL_QRCODE_ON_SIGNAGE) {
            // fiscal qr code of the order
            qrCodeForSigange = productorder.buildQRCodeString();
        } else {
            // qr code for online receipt download
            qrCodeForSigange = getReceiptQRCodeOnSignage(productorder.getReceiptref());
        }
        return qrCodeForSigange;
    }

    /**
     * The basket is cleared before the QR code is set, then pushed to the signage in one update.
     */
    private void handleSignageOnSaveOrderSuccess(Productorder productorder){
        signageBasket.clearBasket();
        signageBasket.setQRCode(getQRCodeForSigange(productorder));
        signageBasket.updateBasket();
    }

    /**
     * Builds the question shown for open selfpickers in the given groups, one line per box with
     * its tare in kg. Returns null when none of the groups has current selfpickers, so the caller
     * can skip the dialog.
     */
    public String getSelfpickerGroupNotCompletedMessage(List<Long> selfpickerGroupIdList) {
        List<Selfpicker> selfpickerList = new ArrayList<>();
        for (Long groupid : selfpickerGroupIdList) {
            List<Selfpicker> selfpickers = selfpickerRepository.getCurrentSelfpickerByGroupId(groupid);
            selfpickerList.addAll(selfpickers);
        }

        if (selfpickerList.isEmpty()) {
            return null;
        }

        StringBuilder message = new StringBuilder(getApplication().getString(R.string.selfpicker_group_dialog_message));
        message.append("\n");
        for (Selfpicker selfpicker : selfpickerList) {
            message.append("Behälter-Nr.: ");
            message.append(selfpicker.getBoxnumber());
            message.append(", Tara: ");
            message.append(weightFormatterKG.format(selfpicker.getTare()));
            message.append("\n");
        }

        message.append("Wollen Sie diese Behälter löschen?");

        return message.toString();
    }

    public MutableLiveData<Productorder> getPrintSavedOrder() {
        return printSavedOrder;
    }

    /**
     * Re-syncs the screen with the order. With refreshActivity the basket is fully reloaded
     * through init and a pending product tile is triggered. When the finish button is enabled, the
     * order has payments and recalculation is requested, payments are cleared and the order is
     * recalculated.
     */
    public void onRefreshBasket(boolean refreshActivity, Context context, boolean recalculateTransactionCost) {
        try {
            if (refreshActivity) {
                // Cleared before init so a handed-over coupon is not applied again during a
                // refresh.
                initCoupon = null;
                init(context);
                setFinishBuyBtnEnabledValue(true);
            }
            updateOrderitems();
            updateFinishBuyBtnState();
            // getValue returns the last value already dispatched to observers, so a postValue made
            // moments earlier may not be visible yet.
            if (finishBuyBtnEnabled.getValue() != null && finishBuyBtnEnabled.getValue() && getProductorder() != null && getProductorder().getPaymentitemcount() != 0 && recalculateTransactionCost) {
                flushPayments(context);
                basketDiscountManager.removeNonCashDiscount(productorder);
                calculateOrder(context, true);
            }
            updateChange();
            updateActiveBasketVoucher();

            // -1 tells the view that no item needs to be scrolled into view.
            scrollToItemPos.postValue(-1);
            if (refreshActivity) {
                // A pending tile id of null or 0 means nothing is pending; otherwise the tile is
                // posted once and the pending id is cleared.
                Long pendingNewProductviewgroupitemId = CashpointOrderHolder.getInstance().getPendingNewProductviewgroupitemId();
                if (pendingNewProductviewgroupitemId != null && pendingNewProductviewgroupitemId != 0) {
                    Productviewgroupitem productviewgroupitem = productviewRepository.getProductviewgroupitemById(pendingNewProductviewgroupitemId);
                    triggerPendingNewProductviewgroupitem.postValue(productviewgroupitem);
                    CashpointOrderHolder.getInstance().setPendingNewProductviewgroupitemId(null);
                }
            }
            hideSaveDialog();
            hideCancelBasketSaveDialog();
            displayLCDText();
            WiLog.i(LOGTAG, "SaveOrderDuration: " +  (DatetimeUtils.currentTimeMillisUTC()-start) + " ms");
        } catch (Exception e) {
            WiLog.e(e);
            throw e;
        }
    }

    /**
     * Shows the total on the device's customer display, only on devices that PrintUtils
     * recognises. It reads the order from CashpointOrderHolder rather than the field and shows 0.0
     * when there is no total.
     */
    private void displayLCDText() {
        // Display Sum on LCD screen of Sunmi Device
        if(PrintUtils.isSunmiDevice()) {
            Productorder productorder = CashpointOrderHolder.getInstance().getProductorder();
            double value = 0.0;
            if (productorder != null && productorder.getTotal() != null) {
                value = productorder.getTotal();
            }
            NumberFormat currencyFormatter = WiposUtils.getCurrencyFormatter(getApplication().getResources().getConfiguration());

            PrintUtils.displayLCDText(getApplication(), "Summe: ", currencyFormatter.format(value));
        }
    }

    public MutableLiveData<Productviewgroupitem> getTriggerPendingNewProductviewgroupitem() {
        return triggerPendingNewProductviewgroupitem;
    }

    /**
     * Shows the finish button only for a non-empty order with known total and given amount.
     * Examples: total 12.50 with 10.00 given stays hidden, with 15.00 given it shows; total 0
     * always shows; a negative total shows once any payment entry exists.
     */
    public void updateFinishBuyBtnState() {
        boolean showFinishBuyBtn = false;
        if (productorder != null) {

            List<Productorderitem> orderItems = productorder.getOrderItems();
            if (orderItems != null && !orderItems.isEmpty()) {
                Double grandTotal = productorder.getTotal();
                Double given = productorder.getGivenAmount();
                if (grandTotal != null && given != null) {
                    showFinishBuyBtn = (grandTotal == 0d || (grandTotal > 0d ? given >= grandTotal : !productorder.getProductorderpayments().isEmpty()));
                }
            }
        }
        this.showFinishBuyBtn.postValue(showFinishBuyBtn);
        // Showing the button also enables it; hiding it does not change the enabled flag.
        if (showFinishBuyBtn) {
            setFinishBuyBtnEnabledValue(true);
        }
    }

    public MutableLiveData<Boolean> getFinishBuyBtnEnabled() {
        return finishBuyBtnEnabled;
    }

    public LiveData<Boolean> getShowingSaveDialog() {
        return showingSaveDialog;
    }

    public LiveData<Boolean> getShowAddDiscountDialog() {
        return showAddDiscountDialog;
    }

    public void setShowSaveDialog(boolean state) {
        showingSaveDialog.postValue(state);
    }

    public MutableLiveData<Boolean> getShowFinishBuyBtn() {
        return showFinishBuyBtn;
    }

    public void setShowFinishBuyBtn(boolean state) {
        showFinishBuyBtn.postValue(state);
    }

    public ObservableField<Boolean> getSecuredWithTSE() {
        return securedWithTSE;
    }

    public void setSecuredWithTSE(boolean state) {
        securedWithTSE.set(state);
    }

    public MutableLiveData<Boolean> getShowingCancelSaveDialog() {
        return showingCancelSaveDialog;
    }

    public MutableLiveData<Boolean> getShowFlushBasketBtn() {
        return showFlushBasketBtn;
    }

    public void setShowFlushBasketBtn(MutableLiveData<Boolean> showFlushBasketBtn) {
        this.showFlushBasketBtn = showFlushBasketBtn;
    }

    public MutableLiveData<Boolean> getShowTSEBadge() {
        return showTSEBadge;
    }

    public void setShowTSEBadge(MutableLiveData<Boolean> showTSEBadge) {
        this.showTSEBadge = showTSEBadge;
    }

    /**
     * Posted, so the new state reaches observers on the main thread and may be read back late
     * through getValue.
     */
    public void setFinishBuyBtnEnabledValue(boolean state) {
        WiLog.i(LOGTAG, "setFinishBuyBtnEnabledValue: " + state);
        this.finishBuyBtnEnabled.postValue(state);
    }

    public ObservableField<Boolean> getShowEcSuitableBtn() {
        return showEcSuitableBtn;
    }

    public MutableLiveData<Double> getChangeObs() {
        return changeObs;
    }

    public void hideSaveDialog() {
        WiLog.i(LOGTAG, "[saveOrder] hideSaveDialog called:" + LogUtils.getCurrentThreadName());
        showingSaveDialog.postValue(false);
    }

    private void showSaveDialog() {
        WiLog.i(LOGTAG, "[saveOrder] showSaveDialog called:" + LogUtils.getCurrentThreadName());
        showingSaveDialog.postValue(true);
    }

    /**
     * Created once and reused, so every view gets the same listener. Exceptions thrown
     * synchronously by finishBuy are logged and shown through onSaveOrderFailed as not saved.
     */
    public View.OnClickListener onFinishBuyBtnClicked() {
        if (onFinishBuyBtnClickListener == null) {
            onFinishBuyBtnClickListener = new OnSingleClickListener(5000L) {
                @Override
                public void onSingleClick(View view) {
                    try {
                        finishBuy(view.getContext());
                    } catch (Exception e) {
                        WiLog.e(e, true);
                        onSaveOrderFailed(e.getMessage(), false);
                    }
                }
            };
        }
        return onFinishBuyBtnClickListener;
    }

    /**
     * Warns when a warning sum is set and the total reaches it. Example: warning sum 500 and total
     * 520 gives true; no warning sum never warns.
     */
    private boolean showBasketSumWarningDialog() {
        Double basketWarningSum = settingsDao.getBasketWarningSum();
        return basketWarningSum != null && basketWarningSum <= getProductorder().getTotal();
    }

    /**
     * Every finish goes through the full-discount check first; doFinishBuy runs only when the
     * check passes.
     */
    public void finishBuy(Context context) {
        checkFullDiscount(context);
    }

    /**
     * Disables the finish button, shows the save dialog and either asks for the basket-sum warning
     * or starts the save with coupon reservation. In tests the idling counter is raised here and
     * lowered at the end of the pipeline.
     */
    public void doFinishBuy(Context context) {

        WiLog.i(LOGTAG, "finishBuy:" + LogUtils.getCurrentThreadName());
        start = DatetimeUtils.currentTimeMillisUTC();
        if (BuildConfig.IS_TESTING.get()) {
            EspressoIdlingResource.increment();
        }
        setFinishBuyBtnEnabledValue(false);
        showSaveDialog();
        // Only the warning is posted here; the save does not start in this branch.
        if (showBasketSumWarningDialog()) {
            this.showBasketSumWarningDialog.postValue(true);
        } else {
            onFinishBuyBtn(true, context);
        }

    }

    /**
     * Checks the full-discount items of the repository's order and shows an error or a dialog, or
     * continues to doFinishBuy.
     */
    private void checkFullDiscount(Context context) {

        int result = productorderHelper.checkFullDiscountItems(basketRepository.getProductorder());

        // The default label sits between the cases, but Java matches the explicit labels first, so
        // default only handles results other than the three named constants.
        switch (result) {

            case ProductorderHelper.FULL_DISCOUNT_INCONSISTENT:
                showError(R.string.An_error_occurred);
                break;
            default:
                doFinishBuy(context);
                break;
            case ProductorderHelper.FULL_DISCOUNT_CHANGED:
                showFullDiscountChangedDialog.postValue(true);
                break;
            case ProductorderHelper.FULL_DISCOUNT_CANCELED:
                showFullDiscountCanceledDialog.postValue(true);
                break;

        }

    }

    /**
     * After the user sees the changed full discount, the order is recalculated with saving and the
     * screen refreshed; the sale does not continue to doFinishBuy from here.
     */
    public void onFullDiscountChanged(Context context) {

        try {
            productorderRepository.calculate(basketRepository.getProductorder(), true);
            onRefreshBasket(false, context, true);

        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "onFullDiscountChanged", e);
            showError(R.string.An_error_occurred);
        }

    }

    /**
     * Same recalculation as onFullDiscountChanged, used after a full discount was cancelled; a
     * calculation error only shows the generic error.
     */
    public void onFullDiscountCanceled(Context context) {

        try {
            productorderRepository.calculate(basketRepository.getProductorder(), true);
            onRefreshBasket(false, context, true);

        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "onFullDiscountCanceled", e);
            showError(R.string.An_error_occurred);
        }

    }

    public ObservableField<Boolean> getIsPaySuitableEnabled() {
        return isPaySuitableEnabled;
    }

    public void setIsPaySuitableEnabled(Boolean value) {
        this.isPaySuitableEnabled.set(value);
    }

    /**
     * New listener per call. It pays the whole total as payment type 1, or first applies the
     * loyalty card's coupon when a card id is present and no basket voucher is active.
     */
    public View.OnClickListener onPaySuitableCash() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View view) {
                // Check if a loyalty card is scanned
                if (loyaltyCardId.getValue() != null && !loyaltyCardId.getValue().isEmpty() &&
                        productorder.getActiveBasketVoucher() == null) {
                    // Other payment types already on the order need confirmation first; declining
                    // does nothing.
                    if (paymentHelper.hasOtherPayments(productorder, 1L)) {
                        showPaymentOverrideDialog(view.getContext(), 1L, () -> {
                            applyLoyaltyCardCouponAndPay(view.getContext(), 1L);
                        },() -> {});
                    } else {
                        applyLoyaltyCardCouponAndPay(view.getContext(), 1L);
                    }
                } else {
                    // If no loyalty card, proceed with regular payment
                    handlePaymentWithConfirmation(view.getContext(), 1L, productorder.getTotal(), true);
                }
            }
        };
    }

    /**
     * Loads the card, applies its coupon and then pays with no fixed amount, so the total read
     * after the coupon is used. If loading or applying fails, the total at that moment is paid
     * instead.
     */
    private void applyLoyaltyCardCouponAndPay(Context context, long paymentTypeCash) {
        loyaltyCardRepository.getCustomerCard(loyaltyCardId.getValue(), false)
                .thenCompose(customerCard -> applyLoyaltyCardCouponIfExists(customerCard, context))
                .thenRun(() -> {
                    handlePaymentWithConfirmation(context, paymentTypeCash, null, true);
                })
                .exceptionally(ex -> {
                    WiLog.e("BasketViewModel", "Error applying loyalty card", ex);
                    // Fallback payment if coupon application fails
                    handlePaymentWithConfirmation(context, paymentTypeCash, productorder.getTotal(), true);
                    return null;
                });
    }

    /**
     * Handles payment with confirmation if other payments exist
     */
    public void handlePaymentWithConfirmation(Context context, long paymentTypeId,
                                              Double amount, boolean isConfirmDialogNeeded) {
        // With no order or no items nothing is booked; the payment views and buttons are only
        // refreshed.
        if (productorder == null || productorder.getOrderItems() == null || productorder.getOrderItems().isEmpty()) {
            loadPayment();
            updateChangeAndFinishBuyBtnVisibility();
            return;
        }

        if (paymentHelper.hasOtherPayments(productorder, paymentTypeId)) {
            // The user must confirm before the other payment types are removed or anything is
            // booked. The dialog is asynchronous, so the work in this callback happens after this
            // method has returned.
            showPaymentOverrideDialog(context, paymentTypeId, () -> {
                // Copied into a local because a lambda may only capture effectively final
                // variables and the amount may be replaced by the total.
                Double processAmount = amount;
                paymentHelper.removeOtherPayments(productorder, paymentTypeId);
                // Types other than 10 drop any non-cash discount and recalculate with saving
                // before booking the given amount, or the new total when none was given.
                if (paymentTypeId != 10L) {
                    basketDiscountManager.removeNonCashDiscount(productorder);
                    calculateOrder(context, true);
                    if (processAmount == null) {
                        processAmount = productorder.getTotal();
                    }
                    processPayment(paymentTypeId, processAmount, true);
                } else {
                    // Special handling for EC card payment with discount
                    if (settingsDao.getNonCashDiscountMode() == NonCashDiscountMode.NON_CASH_ONLY) {
                       // In non-cash-only mode the basket voucher is removed before the card
                       // payment is added.
                       removeBasketVoucher(true, context, false);
                    }
                    // A zero payment of the type is added first, which reloads the order and
                    // refreshes the view, before the non-cash discount is filled in and the new
                    // total is booked.
                    addPayment(0.0, paymentTypeId);

                    basketDiscountManager.fillProductorder(productorder);
                    calculateOrder(context, false);
                    processPayment(paymentTypeId, productorder.getTotal(), true);
                }

                loadPayment();
                updateChangeAndFinishBuyBtnVisibility();
            }, () -> {});
            return;
        } else {
            Double paymentAmount = amount != null ? amount : productorder.getTotal();
            processPayment(paymentTypeId, paymentAmount, isConfirmDialogNeeded);
        }

        // For type 10, when the non-cash discount applies, the order is filled and recalculated
        // after the first booking and the new total is booked again.
        if (paymentTypeId == 10L && basketDiscountManager.shouldApplyNonCashDiscount(productorder)) {
            basketDiscountManager.fillProductorder(productorder);
            calculateOrder(context, false);
            processPayment(paymentTypeId, productorder.getTotal(), isConfirmDialogNeeded);
        }
        loadPayment();
        updateChangeAndFinishBuyBtnVisibility();
    }

    /**
     * Recalculates the field's order, saving when saveTx is true, and shares it through
     * CashpointOrderHolder only on success. A calculation error shows an info dialog and the
     * callers carry on with the old values.
     */
    void calculateOrder(Context context, boolean saveTx) {
        try {
            productorderRepository.calculate(productorder, saveTx);
            CashpointOrderHolder.getInstance().setProductorder(productorder);
        } catch (PosCalculationException e) {
            e.printStackTrace();
            Dialog.info(context,
                    "Kauf konnte nicht berechnet werden!",
                    "Bei der Berechnung der Werte für den Kauf ist ein Fehler aufgetreten: " + e.getMessage());

            return;
        }
    }

    /**
     * Shows dialog for confirming payment type override
     */
    private void showPaymentOverrideDialog(Context context, long paymentTypeId,
                                           Runnable onConfirm, Runnable onCancel) {
        // The dialog names the payment type being booked; the runnables may be null and are then
        // skipped.
        Paymenttype paymenttype = paymentRepository.getPaymenttypeById(paymentTypeId);
        Dialog.yesNo(context,
                "Achtung!",
                String.format(context.getString(R.string.payment_type_override_message),
                        paymenttype.getDescription()),
                "Ja",
                "Abbrechen",
                new YesNoDialogListener() {
                    @Override
                    public void onYes() {
                        if (onConfirm != null) onConfirm.run();
                    }

                    @Override
                    public void onNo() {
                        if (onCancel != null) onCancel.run();
                    }
                });
    }

    /**
     * Processes payment
     */
    private void processPayment(long paymentTypeId, Double amount, boolean isCardUsed) {
        // The boolean is passed unchanged as the last argument of PaymentHelper.handlePayment.
        paymentHelper.handlePayment(productorder,
                paymentTypeId,amount,isCardUsed);
    }

    /**
     * New listener per call; a card payment starts only after validateECPayment's checks pass.
     */
    public View.OnClickListener onPaySuitableEC() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View view) {
                validateECPayment(view.getContext());
            }
        };
    }

    /**
     * Prüft, ob die Voraussetzungen für eine EC-Kartenzahlung erfüllt sind.
     *
     * @param context Kontext für UI-Operationen
     */
    void validateECPayment(Context context) {
        // Basis-Checks durchführen
        if (productorder == null || productorder.getTotal() == null) {
            // A missing order or total, or a total of zero or below, ends with an info dialog and
            // no payment; example: a total of -3.00 gives the negative-or-zero message.
            onValidateECPaymentDone(context, context.getString(R.string.productorder_null));
            return;
        }

        if (productorder.getTotal() <= 0.0) {
            onValidateECPaymentDone(context, context.getString(R.string.productorder_negative_or_zero));
            return;
        }

        // Payment Service Provider validieren
        validateECPaymentServiceProvider(context);
    }

    /**
     * Needs both a current provider and its implementation. Providers with recovery support first
     * check for an unfinished transaction, and the payment continues only after that check reports
     * back.
     */
    private void validateECPaymentServiceProvider(Context context) {
        Paymentserviceprovider paymentserviceprovider = pspRepository.getCurrentPaymentserviceprovider();
        if (paymentserviceprovider == null) {
            onValidateECPaymentDone(context, context.getString(R.string.no_paymentserviceprovider));
            return;
        }
        IPaymentServiceProvider ipspImpl = pspRepository.getPaymentserviceproviderImpl(paymentserviceprovider);
        if (ipspImpl == null) {
            onValidateECPaymentDone(context, context.getString(R.string.no_paymentserviceprovider));
            return;
        }

        if (ipspImpl.supportsRecovery()) {
            ipspImpl.checkRecovery(context, (recovered, errorText) -> {
                onCheckRecoveryDone(context, recovered, errorText);
            });
        } else {
            onValidateECPaymentDone(context, null);
        }
    }

    /**
     * A null error text means validation passed and the card payment starts for the full total;
     * any text is shown in an info dialog instead.
     */
    void onValidateECPaymentDone(Context context, String errorText) {
        if (errorText == null) {
            // The basket voucher is removed in non-cash-only mode only when no other payment type
            // exists; otherwise the override dialog in handlePaymentWithConfirmation handles it.
            if (!paymentHelper.hasOtherPayments(productorder, 10L)) {
                if(settingsDao.getNonCashDiscountMode() == NonCashDiscountMode.NON_CASH_ONLY) {
                    removeBasketVoucher(true, context, false);
                }
            }
            handlePaymentWithConfirmation(context, 10L, productorder.getTotal(), true);
        } else {
            Dialog.info(context, context.getString(R.string.cannot_pay_eccard), errorText);
        }
    }

    /**
     * A recovered provider goes straight to paying the total; otherwise the recovery-needed dialog
     * shows the provider's message.
     */
    private void onCheckRecoveryDone(Context context, boolean recovered, String message) {
        if (recovered) {
            handlePaymentWithConfirmation(context, 10L, productorder.getTotal(), true);
        } else {
            showRecoveryNeededDialog(message);
        }
    }

    public void handleRecovery(String recoveryErrorMessage) {
        showRecoveryNeededDialog(recoveryErrorMessage);
    }

    public MutableLiveData<String> getShowRecoveryNeededDialog() {
        return showRecoveryNeededDialog;
    }

    private void showRecoveryNeededDialog(String message) {
        getShowRecoveryNeededDialog().postValue(message);
    }

    /**
     * Cancels the whole sale only when the transaction code belongs to the current order; an
     * unknown code does nothing.
     */
    public void abortRecovery(String transactionCode, Context context) {
        Paymentservicetransaction transaction = productorder != null ? productorder.getPaymentservicetransaction(transactionCode) : null;
        if (transaction != null) {
            flushOrder(context);
        }
    }

    /**
     * Starts a provider recovery for the given transaction code. When the code belongs to the
     * current order, its first payment entry is passed along; otherwise the transaction is looked
     * up in the repository and no payment entry is passed.
     */
    public void doRecovery(Context context, String transactionCode) {
        Paymentservicetransaction transaction = null;
        ProductorderPaymenttype productorderPaymenttype = null;
        if (productorder != null) {
            transaction = productorder.getPaymentservicetransaction(transactionCode);
        }
        if (transaction != null) {
            productorderPaymenttype = productorder.getProductorderpayments().get(0);
        }
        if (transaction == null) {
            transaction = pspRepository.getTransactionByCodeinternal(transactionCode);
        }
        PSPRecoveryParams pspRecoveryParams = new PSPRecoveryParams(productorderPaymenttype, transaction);
        getCurrentPaymentserviceproviderImpl().recovery(context,
                pspRecoveryParams,
                (success, errorText) -> {
                    onRecoveryDone(pspRecoveryParams, success, errorText);
                });
    }

    /**
     * Saves a recovered transaction only when it has a non-zero id, then shows either the success
     * dialog or the recovery dialog again.
     */
    private void onRecoveryDone(PSPRecoveryParams pspRecoveryParams, boolean success, String message) {
        Paymentservicetransaction psptx = pspRecoveryParams.getPaymentservicetransaction();
        if (psptx != null && psptx.getId() != 0) {
            pspRepository.saveTransaction(psptx);
        }
        if (success) {
            showRecoverySuccessDialog(message);
        } else {
            showRecoveryNeededDialog(message);
        }
    }

    public MutableLiveData<String> getShowRecoverySuccessDialog() {
        return showRecoverySuccessDialog;
    }

    private void showRecoverySuccessDialog(String message) {
        getShowRecoverySuccessDialog().postValue(message);
    }

    /**
     * Callback after the recovery dialog has been confirmed.
     */
    public void recoverySuccessConfirmed(Context context, String transactionCode) {
        // A transaction not on the order means the payment still has to be taken, so a new card
        // payment starts; one on the order means it was paid and the order is saved.
        Paymentservicetransaction transaction = productorder.getPaymentservicetransaction(transactionCode);
        if (transaction == null) {
            handlePaymentWithConfirmation(context, 10L, productorder.getTotal(), true);
        } else {
            onHandlePaymentDone(productorder, context);
        }
    }

    public void onDiscountBtn() {
        showAddDiscountDialog.postValue(true);
    }

    /**
     * Books the amount with the confirm flag true, then reloads the order from the repository,
     * which replaces the productorder field before the views refresh.
     */
    public void addPayment(Double paymentValue, long paymenttypeId) {
        paymentHelper.handlePayment(productorder, paymenttypeId, paymentValue, true);
        loadProductorder();
        updateChangeAndFinishBuyBtnVisibility();
    }

    /**
     * Fills a missing item name from the product view, first with flag false and then with flag
     * true, and stores it on the item so later calls skip the lookup.
     */
    public String getProductname(Productorderitem productorderitem) {
        if (productorderitem.getProductname() == null) {
            Productviewgroupitem productviewgroupitem = productviewRepository.getProductviewgroupitemByPackingunitId(productorderitem.getPackingunit_id(), false);
            if (productviewgroupitem == null) {
                productviewgroupitem = productviewRepository.getProductviewgroupitemByPackingunitId(productorderitem.getPackingunit_id(), true);
            }
            productorderitem.setProductname(productviewgroupitem.getLabel());
        }
        return productorderitem.getProductname();
    }

    /**
     * Uses the amount cached by showVoucherDialog, so that method must have run first for the same
     * voucher.
     */
    public Coupon getCouponByVouchercode(String voucherCode) {

        return createMultiPurposeVoucher(inputValueCache, voucherCode);
    }

    public void onHandleVoucherCode(String voucherCode, Context context) {
            onHandleVoucher(getCouponByVouchercode(voucherCode), context);
    }

    public MutableLiveData<String> getActiveBasketVoucherText() {
        return activeBasketVoucherText;
    }

    public MutableLiveData<Boolean> getShowActiveBasketVoucher() {
        return showActiveBasketVoucher;
    }

    public MutableLiveData<Boolean> getActiveBasketVoucherRemovable() {
        return activeBasketVoucherRemovable;
    }

    /**
     * Shows the basket voucher banner with its label and value formatted as a percentage. Only
     * vouchers of origin WICASH_MANUAL can be removed by the user; without a voucher the text is
     * posted as null.
     */
    private void updateActiveBasketVoucher() {
        Coupon activeBasketVoucherCoupon = couponRepository.map(productorder.getActiveBasketVoucher());
        showActiveBasketVoucher.postValue(activeBasketVoucherCoupon != null);
        CouponOrigin couponOrigin = activeBasketVoucherCoupon != null ? activeBasketVoucherCoupon.getCouponOrigin() : null;
        Boolean removable = couponOrigin != null && couponOrigin.equals(CouponOrigin.WICASH_MANUAL);
        activeBasketVoucherRemovable.postValue(removable);
        if (activeBasketVoucherCoupon != null) {
            activeBasketVoucherText.postValue(activeBasketVoucherCoupon.getLabel() + "(" + percentageFormatter.format(activeBasketVoucherCoupon.getValue()) + ")");
        } else {
            activeBasketVoucherText.postValue(null);
        }
    }

    /**
     * A code counts as used only on items that are neither cancelled nor cancelling and carry the
     * same code; a coupon with a null code never matches.
     */
    private boolean isVoucherCodeInBasket(Productorder productorder, String couponCode) {
        return productorder.getOrderItems()
                .stream()
                .anyMatch((productOrderItem) ->
                        !productOrderItem.isIs_cancelingitem() &&
                                !productOrderItem.is_canceled() &&
                                productOrderItem.getVouchercode() != null &&
                                productOrderItem.getVouchercode().equals(couponCode));
    }

    /**
     * Dispatches by discount type; an unknown type shows the no-discount-type error.
     */
    private void handleVoucherByDiscountType(Productorder productorder, Coupon coupon, Context context) {
        switch (coupon.getDiscountType()) {
            case PRODUCT:
                onHandleProductVoucher(coupon, context);
                break;
            case ABSOLUTE:
                onHandleAbsolutVoucher(coupon, context);
                break;
            case PERCENTAGE:
                onHandlePercentageVoucher(productorder, coupon, context);
                break;
            default:
                showError(R.string.voucher_error_no_discounttype);
        }
    }

    /**
     * Adds the voucher as a basket position; unlike the product path no onHandleVoucherDone
     * recalculation is triggered here.
     */
    private void onHandleAbsolutVoucher(Coupon coupon, Context context) {
        addMultiPurposeVoucherToBasket(coupon, context);
    }

    /**
     * The percentage is applied to the whole order; success recalculates and refreshes, failure
     * shows the resource id returned by the applier.
     */
    private void onHandlePercentageVoucher(Productorder productorder, Coupon coupon, Context context) {
        ApplyBasketPercentageVoucher applyBasketVoucher = new ApplyBasketPercentageVoucher();
        ApplyBasketPercentageVoucher.ApplyVoucherResult applyVoucherResult = applyBasketVoucher.apply(coupon, productorder);
        if (applyVoucherResult.isSuccess()) {
            onHandleVoucherDone(context);
        } else {
            showError(applyVoucherResult.getErrMsgResID());
        }
    }

    /**
     * Valid coupons that are not yet in the basket are applied by discount type; an invalid or
     * already used coupon only shows an error.
     */
    public void onHandleVoucher(Coupon coupon, Context context) {
        boolean isVoucherValid = voucherValidator.isVoucherValid(coupon);
        if (isVoucherValid) {
            if (isVoucherCodeInBasket(productorder, coupon.getCouponCode())) {
                showError(R.string.voucher_error_usedtwice);
            } else {
                handleVoucherByDiscountType(productorder, coupon, context);
            }
        } else {
            showError(R.string.voucher_error_unknown);
        }
    }

    /**
     * Recalculates each item's discount and then the whole order with saving, clears the numpad
     * caches and refreshes. Calculation errors are rethrown unchecked because the forEach lambda
     * cannot throw a checked exception.
     */
    public void onHandleVoucherDone(Context context) {

        try {
            productorder.getOrderItems().forEach(productorderitem -> {
                try {
                    productorderRepository.calculateDiscount(productorderitem);
                } catch (PosCalculationException e) {
                    throw new RuntimeException(e);
                }
            });
            productorderRepository.calculate(productorder, true);
        } catch (PosCalculationException e) {
            throw new RuntimeException(e);
        }



        inputValueCache = null;
        packingunitIdCache = null;
        onRefreshBasket(false, context, true);
    }


    /**
     * New listener per call that removes the basket voucher, recalculates and refreshes.
     */
    public View.OnClickListener onRemoveBasketVoucher() {
        return new OnSingleClickListener(5000L) {
            @Override
            public void onSingleClick(View view) {
                removeBasketVoucher(true, view.getContext(), true);
            }
        };
    }

    /**
     * Does nothing without an active basket voucher. Otherwise it clears the voucher fields of
     * every item carrying that voucher's code, removes their discounts, clears the active voucher
     * and refreshes only when asked. The recalculate flag is forwarded to
     * DataManager.removeDiscount.
     */
    void removeBasketVoucher(boolean refreshActivity, Context context, boolean recalculate) {
        Coupon coupon = couponRepository.map(productorder.getActiveBasketVoucher());
        if (coupon != null) {
            initCoupon = null;
            productorder.getOrderItems().stream()
                    .filter((productorderitem) ->
                                productorderitem.getVouchercode() != null &&
                                productorderitem.getVouchercode().equals(coupon.getCouponCode()))
                    .forEach(productorderitem -> {
                        productorderitem.setVoucherid(null);
                        productorderitem.setVouchercode(null);
                        productorderitem.setVoucherOrigin(null);
                        productorderitem.setBelongsToVoucher(false);
                        removeDiscount(productorderitem, context, recalculate);
                    });
            productorder.setActiveBasketVoucher(null);
            if(refreshActivity) onRefreshBasket(false, context, recalculate);
        }
    }

    /**
     * Adds one unit of the voucher's redeeming sales unit as a basket position with the negated
     * coupon value as discount. Example: a coupon value of 10.0 adds quantity 1.0 with discount
     * -10.0, tagged with the coupon id, code and origin.
     */
    private void addMultiPurposeVoucherToBasket(Coupon coupon, Context context) {
        Redeeming redeeming = coupon.getRedeeming();

        final Packingunit packingunit = packingunitRepository.getPackingunitById(redeeming.getExternalIdAsLong());
        final long businesscasetype_id = packingunit.getBusinesscasetype_id();
        final String productName = redeeming.getLabel();
        Product product = packingunitRepository.getProductById(packingunit.getProduct_id());
        final String productDescription = product != null ? product.getName() : null;
        final double amount = 1.0;
        final Double fullPrice = null;
        final Double unitPrice = null;
        final Long offer_id = null;
        final double discount = -coupon.getValue();
        final Long rewardpoints = null;
        dataManager.addProductToBasketSimple(false,
                packingunit,
                packingunit,
                businesscasetype_id,
                productName,
                productDescription,
                amount,
                fullPrice,
                unitPrice,
                offer_id,
                discount,
                rewardpoints,
                coupon.getId(),
                coupon.getCouponCode(),
                coupon.getCouponOrigin().ordinal(),
                null,
                context,
                false,
                new NonCashDiscountInfo(false, ""));
    }

    /**
     * Several purpose sales units mean the user has to pick the product, so the selection dialog
     * is posted with the coupon.
     */
    private void handleMultiProductVoucher(Coupon coupon) {
        setShowSinglePurposeVoucherSelectItemDialog(true, coupon);
    }

    /**
     * With exactly one purpose sales unit, the first product view tile for that packing unit gets
     * the voucher, or a no-product dialog is shown when none exists. Zero or several purpose units
     * open the selection dialog.
     */
    public void onAddSinglePurposeVoucherToBasket(Coupon coupon, Context context) {
        if (coupon.getPurposeSalesUnits().size() == 1) {
            List<Productviewgroupitem> matchingItems = productviewRepository.getProductsFromProductView(false).stream()
                    .filter(p -> Objects.equals(p.getPackingunit_id(), coupon.getPurposeSalesUnits().get(0).getExternalIdAsLong()))
                    .collect(Collectors.toList());
            if (!matchingItems.isEmpty()) {
                Productviewgroupitem productviewGroupItem = matchingItems.get(0);
                if (productviewGroupItem.getPackingunit() == null) {
                    productviewGroupItem.setPackingunit(packingunitRepository.getPackingunitById(productviewGroupItem.getPackingunit_id()));
                }
                onVoucherProductSelected(coupon, productviewGroupItem, context);
            } else {
                showNoProductFoundDialog.postValue(true);
            }
        } else {
            handleMultiProductVoucher(coupon);
        }
    }

    /**
     * Adds the chosen product and its voucher discount position in a single basket call, so both
     * positions appear together. The coupon value is passed as the second argument of
     * addBasketItemToList.
     */
    public void onVoucherProductSelected(Coupon coupon, Productviewgroupitem productviewgroupitem, Context context) {
        ArrayList<BasketItem> basketItems = new ArrayList<>();
        dataManager.addBasketItemToList(
                productviewgroupitem,
                coupon.getValue(),
                null,
                null,
                null,
                null, null,
                coupon.getId(),
                coupon.getCouponCode(),
                coupon.getCouponOrigin().ordinal(),
                null, basketItems);
        BasketItem basketItem = basketItems.get(0);
        Packingunit voucherPackingunit = packingunitRepository.getPackingunitById(coupon.getRedeeming().getExternalIdAsLong());
        BasketItem discountBasketItem = voucherBasketHelper.createVoucherPos(basketItem, coupon, voucherPackingunit);
        basketItems.add(discountBasketItem);
        dataManager.addProductToBasketSimple(false, basketItems, context, new NonCashDiscountInfo(false, ""));
    }

    /**
     * Single-purpose coupons go to the product path, which recalculates through its own calls.
     * Multi-purpose coupons are added directly and recalculated here; any other coupon type does
     * nothing.
     */
    private void onHandleProductVoucher(Coupon coupon, Context context) {
        boolean handledDirectly = false;
        if (coupon.getCouponType() == CouponType.SINGLE_PURPOSE) {
            onAddSinglePurposeVoucherToBasket(coupon, context);
        } else if (coupon.getCouponType() == CouponType.MULTI_PURPOSE) {
            addMultiPurposeVoucherToBasket(coupon, context);
            handledDirectly = true;
        }
        if (handledDirectly) {
            onHandleVoucherDone(context);
        }
    }

    /**
     * Handles a numpad entry: payment type 8 redeems the amount as a multi-purpose voucher, any
     * other type books it as a payment. A null input shows an error and leaves the numpad state
     * unchanged.
     */
    public void onNumpadEnter(Double inputValue, long paymenttypeId, Context context) {
        if (inputValue != null) {

            // The voucher packing unit must be configured and present in the product view;
            // otherwise the not-in-productview error is shown.
            if (paymenttypeId == 8L) {
                Long packingunitId = settingsDao.getMultipurposeVoucherPackingunit();
                if (packingunitId != null) {
                    boolean isPackingunitInProductview = productviewRepository.isInProductview(packingunitId);
                    if (isPackingunitInProductview) {
                        if (isVouchercodeDialogNeeded(packingunitId)) {
                            showVoucherDialog(inputValue, packingunitId);
                        } else {
                            onHandleVoucherFromNumpad(inputValue, packingunitId, context);
                        }
                    } else {
                        showError(R.string.multipurpose_voucher_error_not_in_productview);
                    }
                } else {
                    showError(R.string.multipurpose_voucher_error_not_in_productview);
                }
            } else {
                addPayment(inputValue, paymenttypeId);
            }
            // Posted after every non-null entry, also after the error branches above.
            toggleNumpadChange();
        } else {
            showError(R.string.wrong_input_given);
        }
    }

    private void onHandleVoucherFromNumpad(Double inputValue, Long packingunitId, Context context) {
        Coupon coupon = createMultiPurposeVoucher(inputValue, null);
        onHandleVoucher(coupon, context);
    }

    /**
     * Builds a manual multi-purpose, absolute coupon whose sales unit and redeeming unit are both
     * the configured voucher packing unit. The coupon value is the typed amount and no id is set.
     */
    private Coupon createMultiPurposeVoucher(double amount, String couponCode) {

        Coupon coupon = new Coupon();
        coupon.setCouponType(CouponType.MULTI_PURPOSE);
        coupon.setDiscountType(DiscountType.ABSOLUTE);
        coupon.setCouponCode(couponCode);
        coupon.setCouponOrigin(CouponOrigin.WICASH_MANUAL);
        String salesUnitExternalId = settingsDao.getMultipurposeVoucherPackingunit().toString();
        SalesUnit salesUnit = new SalesUnit();
        salesUnit.setExternalId(salesUnitExternalId);
        coupon.setSalesUnit(salesUnit);
        Redeeming redeeming = new Redeeming(salesUnitExternalId, null);
        coupon.setRedeeming(redeeming);
        coupon.setValue(amount);
        return coupon;
    }

    /**
     * Adds the tare to the quantity using decimal arithmetic on the string forms and rounds to
     * three places half-up. Example: 1.2345 plus 0.1 gives 1.3345, returned as 1.335. Without a
     * tare it returns null.
     */
    public Double getGrossWeight(Productorderitem productorderitem) {
        BigDecimal grossWeight = new BigDecimal(String.valueOf(productorderitem.getQuantity()));

        if (productorderitem.getTare() != null) {
            grossWeight = grossWeight.add(new BigDecimal(String.valueOf(productorderitem.getTare())));
            return grossWeight.setScale(3, RoundingMode.HALF_UP).doubleValue();
        }
        return null;
    }

    private Packingunit getPackingunit(long packingunit_id) {
        return packingunitRepository.getPackingunitById(packingunit_id);
    }

    /**
     * Looks up the packing unit by id; the caller must pass an id that exists.
     */
    public String getPackingunitname(long packingunit_id) {
        return getPackingunit(packingunit_id).getName();
    }

    /**
     * The position is passed to DataManager unchanged with its flag false.
     */
    public void onDeleteBasketItem(int position, Context context) {
        dataManager.removeBasketItem(position, false, context);
    }

    /**
     * Removes the discount of the item at that list position with the flag true.
     */
    public void removeDiscount(int itemposition, Context context) {
        Productorderitem productorderitem = productorder.getOrderItems().get(itemposition);
        removeDiscount(productorderitem, context, true);
    }

    private void removeDiscount(Productorderitem productorderitem, Context context, boolean removeBasketVoucher) {
        dataManager.removeDiscount(productorderitem, context, removeBasketVoucher);
    }

    /**
     * Created once and reused by every view that asks for it.
     */
    public View.OnClickListener onFlushBasketBtnClicked() {
        if (onFlushBasketBtnClickListener == null) {
            onFlushBasketBtnClickListener = new OnSingleClickListener(5000L) {
                @Override
                public void onSingleClick(View view) {
                    onFlushBasketBtn(view.getContext());
                }
            };
        }
        return onFlushBasketBtnClickListener;
    }

    /**
     * Shows the cancel-save dialog before the order is cancelled and saved; onRefreshBasket hides
     * it after a successful save.
     */
    public void onFlushBasketBtn(Context context) {

        showCancelBasketSaveDialog();
        flushOrder(context);
    }


    /**
     * Kundenkarte wird per Dialog aktualisiert
     *
     * @return OnClick-Listener
     */
    public View.OnClickListener onLoyaltyCardRowClicked() {
        // New listener per call; it only posts the coupon dialog request.
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View view) {
                setShowCouponDialog(true);
            }
        };
    }

    /**
     * Bricht den aktuellen Kauf ab, storniert alle Positionen und speichert ihn.
     *
     * @param context Kontext für GUI
     */
    public void flushOrder(Context context) {
        // Works on the repository's order rather than the field; with no order nothing happens.
        final Productorder productorder = basketRepository.getProductorder();
        if (productorder != null) {
            // A cancelled card payment must not stop cancelling the sale.
            isPaymentCancelled.set(false);

            // 1) Set productordertype and prepare productorder for saving
            productorder.setProductordertype_id(5L);
            // The order type is set before preparing so the prepared order is saved as this type.
            productorderRepository.prepareProductorderToSave(productorder);

            // 2) Flush payments
            List<Paymentservicetransaction> paymentservicetransactionList = productorder.getPaymentservicetransactions();
            // The provider transactions are taken before clearing so they can be put back on the
            // new zero payment of type 11.
            productorder.clearPayment();
            paymentHelper.handlePayment(productorder, 11L, 0d, false);

            // 3) Restore paymenttransaction of former payment
            List<ProductorderPaymenttype> productorderPaymenttypes = productorder.getProductorderpayments();
            if (productorderPaymenttypes != null && !productorderPaymenttypes.isEmpty()) {
                ProductorderPaymenttype bonPayment = productorderPaymenttypes.get(0);
                bonPayment.setPaymentservicetransactions(paymentservicetransactionList);
            }

            // 4) Cancel all basket lines of the order
            basketLineCancellationForEntireOrder(productorder);
            // Selfpicker handling
            for (Productorderitem poi : productorder.getOrderItems()) {
                if (poi.getSelfpicker_id() != null) {
                    selfpickerRepository.handleSelfPickerState(poi.getSelfpicker_id(), false);
                }
            }

            // The cancelled order goes through the same save path as a sale, including the
            // loyalty handling, coupons and the basket flush.
            onHandlePaymentDone(productorder, context);
        }
    }

    /**
     * Cancels every basket line through the helper, then recalculates the view model's current
     * order with the flag true when no order discount exists. Errors are only logged, so
     * flushOrder goes on to save.
     */
    private void basketLineCancellationForEntireOrder(Productorder productorder) {

        try {
            productorderHelper.basketLineCancellationForEntireOrder(productorder);
            productorderRepository.recalculate(this.productorder, productorder.getOrderDiscount() == null);
        } catch (Exception e) {
            WiLog.e(LOGTAG, "basketLineCancellationForEntireOrder", e, true);
        }

    }

    private void showCancelBasketSaveDialog() {
        showingCancelSaveDialog.postValue(true);
    }

    private void hideCancelBasketSaveDialog() {
        this.showingCancelSaveDialog.postValue(false);
    }

    private void setShowSinglePurposeVoucherSelectItemDialog(Boolean value, Coupon coupon) {
        showSinglePurposeVoucherSelectItemDialog.postValue(Pair.create(value, coupon));
    }

    public MutableLiveData<Pair<Boolean, Coupon>> getShowSinglePurposeVoucherSelectItemDialog() {
        return showSinglePurposeVoucherSelectItemDialog;
    }

    public View.OnClickListener onFlushPayments() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View view) {
                flushPayments(view.getContext());
            }
        };
    }

    /**
     * Clears all payments, refreshes the screen, reloads the order, tries to apply the loyalty
     * coupon again and recalculates with saving.
     */
    public void flushPayments(Context context) {
        productorder.clearPayment();
        onRefreshBasket(false, context, true);
        loadProductorder();
        trySetLoyaltyCardCoupon(context);
        calculateOrder(context, true);
    }

    /**
     * Applies the card's coupon asynchronously when a card id is present and no basket voucher is
     * active, so calculateOrder in flushPayments can run before the coupon is applied. Errors are
     * only logged.
     */
    public void trySetLoyaltyCardCoupon(Context context) {
        if (loyaltyCardId.getValue() != null && !loyaltyCardId.getValue().isEmpty() &&
                productorder.getActiveBasketVoucher() == null) {
            loyaltyCardRepository.getCustomerCard(loyaltyCardId.getValue(), false)
                    .thenAccept(customerCard -> {
                        applyLoyaltyCardCouponIfExists(customerCard, context);
                    })
                    .exceptionally(ex -> {
                        WiLog.e("BasketViewModel", "Error applying loyalty card", ex);
                        return null;
                    });
        }
    }

    /**
     * Formats the item's rounding value behind a fixed prefix; the value itself is formatted as it
     * is stored.
     */
    public String getRoundingTest(Productorderitem productorderitem) {
        return "Abgerundet um " + currencyFormatter.format(productorderitem.getRoundingvalue());
    }

    /**
     * Joins the discount text, the percentage in brackets and the value, each only when present.
     * For example text, percentage and value give the text, a space, the bracketed percentage, a
     * space and the formatted value.
     */
    public String getDiscountText(Productorderitem productorderitem) {

        StringBuilder stringBuilder = new StringBuilder();
        if (productorderitem.getDiscountText() != null) {
            stringBuilder.append(productorderitem.getDiscountText()).append(" ");
        }
        if (productorderitem.getDiscountPercentage() != null) {
            stringBuilder.append("(")
                    .append(percentageFormatter.format(productorderitem.getDiscountPercentage()))
                    .append(") ");
        }
        if (productorderitem.getDiscountvalue() != null) {
            stringBuilder.append(currencyFormatter.format(productorderitem.getDiscountvalue()));
        }
        return stringBuilder.toString();
    }

    /**
     * Null when no order or total is known, so the view can hide the line.
     */
    public String getTotalFormatted() {

        if (productorder != null && productorder.getTotal() != null) {
            return "Summe: " + currencyFormatter.format(productorder.getTotal());
        } else return null;
    }

    /**
     * The minus sign is added before the formatted amount, so a stored rounding of 0.02 is shown
     * with a leading minus.
     */
    public String getBasketRoundingFormatted() {
        if (productorder != null && productorder.getRoundingAmount() != null) {
            return "Rundung: -" + currencyFormatter.format(productorder.getRoundingAmount());
        } else return null;
    }

    public MutableLiveData<LongSparseArray<PaymentView>> getPaymentsLive() {
        return paymentsLive;
    }

    public MutableLiveData<List<Productorderitem>> getOrderitemsLive() {
        return orderitemsLive;
    }

    /**
     * Returns the first published item with that packing unit id, or null when none matches.
     */
    public Productorderitem getOrderitemLiveById(long packingunitId) {
        List<Productorderitem> matchingItems = orderitemsLive.getValue().stream().filter(productorderitem -> Objects.equals(productorderitem.getPackingunit_id(), packingunitId)).collect(Collectors.toList());

        if (matchingItems.isEmpty()) {
            return null;
        } else {
            return matchingItems.get(0);
        }
    }


    /**
     * A null value leaves the number untouched; otherwise the subtraction is rounded to two places
     * half-up.
     */
    private BigDecimal subtractIfValueNotNull(BigDecimal bigDecimal, Double value) {
        return value != null ? bigDecimal.subtract(BigDecimal.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP) : bigDecimal;
    }

    /**
     * Price minus discount minus rounding, rounded after each step. Example: price 10.00 and
     * discount 1.505 give 8.495, rounded to 8.50; a rounding value of 0.02 then gives 8.48.
     */
    public String getPositionSum(Productorderitem productorderitem) {
        BigDecimal bigDecimal = BigDecimal.valueOf(productorderitem.getPrice());
        bigDecimal = subtractIfValueNotNull(bigDecimal, productorderitem.getDiscountvalue());
        bigDecimal = subtractIfValueNotNull(bigDecimal, productorderitem.getRoundingvalue());
        return currencyFormatter.format(bigDecimal.doubleValue());
    }

    /**
     * Empty when the item has no offer; otherwise the offer description with the unit price per
     * packing unit name.
     */
    public String getOfferText(Productorderitem productorderitem) {
        StringBuilder addition = new StringBuilder();
        Offer offer = offerRepository.getOfferById(productorderitem.getOffer_id());
        if (offer != null) {
            Packingunit packingunit = packingunitRepository.getPackingunitById(productorderitem.getPackingunit_id());
            addition.append(offer.getDescription()).append(": ").append(currencyFormatter.format(productorderitem.getUnitprice())).append("/").append(packingunit.getName());
        }
        return addition.toString();
    }

    public LongSparseArray<Paymenttype> getActivePaymenttypes() {
        LongSparseArray<Paymenttype> paymenttypeMap = new LongSparseArray<>();
        // A later entry with the same id replaces an earlier one.
        for (Paymenttype paymenttype : boothconfigRepository.getActivePaymenttypes()) {
            paymenttypeMap.put(paymenttype.getId(), paymenttype);
        }
        return paymenttypeMap;
    }

    public Selfpicker getSelfpicker(Long selfpicker_id) {
        return selfpickerRepository.getSelfpickerById(selfpicker_id);
    }

    /**
     * The provider preference is parsed as a long, so a value that is not numeric throws
     * NumberFormatException.
     */
    public Paymentserviceprovider getActivePaymentserviceprovider() {
        return pspRepository.getCurrentPSPByTypeId(
                Long.parseLong(preferencesRepository.getPaymentServiceProvider()),
                principalRepository.getPrincipalByBoothId(preferencesRepository.getBoothId()).getId());
    }

    /**
     * Shows the piece count formatted as a weight followed by the inventory packing unit's name.
     */
    public String getPackcountText(Productorderitem productorderitem) {
        return String.format("%s %s",
                WiposUtils.getWeightFormatter().format(productorderitem.getPiececountforweighing()),
                productorderitem.getInventoryPackingunit().getName()
        );
    }

    /**
     * Shown only when a piece count exists and the inventory and calculation packing units differ.
     */
    public boolean showPiececount(Productorderitem productorderitem) {
        final Double piececount = productorderitem.getPiececountforweighing();
        return piececount != null && productorderitem.getInventoryPackingunit().getId() != productorderitem.getCalculationPackingunit().getId();
    }

    public void deleteActiveSelfpickerByGroupId(List<Long> groupIdList) {
        selfpickerRepository.deleteActiveSelfpickerByGroupId(groupIdList);
    }

    /**
     * A code dialog is needed only when the handling setting is set and not 1, and the packing
     * unit is a multi-purpose voucher redemption. A null setting never asks for a code.
     */
    public boolean isVouchercodeDialogNeeded(long packingunitId) {
        Integer vouchercodeHandling = settingsDao.getVouchercodeHandling();
        return (vouchercodeHandling != null) && (vouchercodeHandling != 1 && packingunitRepository.getPackingunitById(packingunitId).getBusinesscasetype_id() == Businesscasetype.MEHRZWECKGUTSCHEINEINLOESUNG.getId());
    }

    /**
     * Caches the amount and packing unit for the code dialog; getCouponByVouchercode later reads
     * the amount.
     */
    public void showVoucherDialog(Double inputValue, long packingunit_id) {
        inputValueCache = inputValue;
        packingunitIdCache = packingunit_id;
        showVoucherCodeDialog.postValue(true);
    }

    /**
     * Applies a voucher to the items the user selected when their total quantity reaches the
     * coupon value. Example: quantities 1 and 2 cover a value of 3 but not 4. On success the
     * positions are added, the dialog is closed and the order recalculated.
     */
    public void onSelectBasketItemForVoucherDialogOk(Pair<Coupon, List<Productorderitem>> couponListPair, Context context) {
        Coupon coupon = couponListPair.first;
        List<Productorderitem> selectedProductorderitems = couponListPair.second;
        ArrayList<BasketItem> addedItems = new ArrayList<>();

        // An empty selection sums to 0, so it passes only when the coupon value is 0 or less, and
        // then an empty list is added.
        double positionsQuantity = selectedProductorderitems.stream().mapToDouble(Productorderitem::getQuantity).sum();
        if (positionsQuantity >= coupon.getValue()) {
            if (!selectedProductorderitems.isEmpty()) {
                if (selectedProductorderitems.size() == 1) {
                    voucherBasketHelper.onAddVoucherToSingleBasketItem(addedItems, selectedProductorderitems.get(0), coupon);
                } else {
                    voucherBasketHelper.onAddVoucherToMultipleBasketItems(addedItems, selectedProductorderitems, coupon);
                }
            }
            dataManager.addProductToBasketSimple(false, addedItems, context, new NonCashDiscountInfo(false, ""));
            // false with no coupon tells the view to close the item selection dialog.
            showVoucherSelectItemDialog.postValue(new Pair(false, null));
            onHandleVoucherDone(context);

        } else {
            showError(R.string.multipurpose_voucher_error_samequantity);
        }
    }

    public MutableLiveData<Integer> getShowErrorDialog() {
        return showErrorDialog;
    }

    /**
     * Posts a string resource id; the view shows the matching message.
     */
    public void showError(int messageId) {
        showErrorDialog.postValue(messageId);
    }

    public MutableLiveData<Boolean> getShowOrHideNumpad() {
        return showOrHideNumpad;
    }

    /**
     * Posts true on every call; observers react to each posted value rather than to a change.
     */
    public void toggleNumpadChange() {
        showOrHideNumpad.postValue(true);
    }

    public MutableLiveData<Boolean> getShowVoucherCodeDialog() {
        return showVoucherCodeDialog;
    }

    public MutableLiveData<Pair<Boolean, Coupon>> getShowVoucherSelectItemDialog() {
        return showVoucherSelectItemDialog;
    }

    public ObservableField<Boolean> getShowLoyaltyCard() {
        return showLoyaltyCard;
    }

    public MutableLiveData<String> getLoyaltyCardId() {
        return loyaltyCardId;
    }

    public MutableLiveData<Integer> getLoyaltyCardAvailableCoins() {
        return loyaltyCardAvailableCoins;
    }

    public MutableLiveData<Integer> getLoyaltyCardMessageResId() {
        return loyaltyCardMessageResId;
    }

    public MutableLiveData<CustomerCard> getShouldApplyCustomerCardDialog() {
        return shouldApplyCustomerCardDialog;
    }

    public MutableLiveData<Boolean> getShowCouponDialog() {
        return showCouponDialog;
    }

    public MutableLiveData<Boolean> getShowNoProductFoundDialog() {
        return showNoProductFoundDialog;
    }

    public MutableLiveData<Boolean> getShowFullDiscountCanceledDialog() {
        return showFullDiscountCanceledDialog;
    }

    public MutableLiveData<Boolean> getShowFullDiscountChangedDialog() {
        return showFullDiscountChangedDialog;
    }

    public MutableLiveData<Boolean> getIsCancelPaymentAllowed() { return isCancelPaymentAllowed; }

    /**
     * A card whose practise mode does not match the till's shows an error and is not applied.
     * Otherwise the basket voucher is removed without refresh and the card and its coins are
     * stored on the order. A null card clears the loyalty card.
     */
    public void applyLoyaltyCard(CustomerCard customerCard, Context context) {
        if (customerCard != null) {
            final boolean practisemode = preferencesRepository.isPractisemode();
            if (practisemode && !customerCard.isPractisemode()) {
                showError(R.string.apply_loyaltycard_no_practisemode);
                return;
            } else if (!practisemode && customerCard.isPractisemode()) {
                showError(R.string.apply_loyaltycard_practisemode_only);
                return;
            }
        }
        // The old basket voucher is removed before the new card's coupon can be added, so two
        // basket vouchers never stack.
        removeBasketVoucher(false,context, true);
        basketRepository.applyToActiveProductorderloyalty(customerCard != null ? customerCard.getCardId() : null,
                customerCard != null ? customerCard.getAvailableCoins() : null);
        updateLoyaltyCard();
        // NON-CASH DISCOUNT
        if (settingsDao.getNonCashDiscountMode() != NonCashDiscountMode.NON_CASH_ONLY ||
                productorder.getProductorderpayments().stream().noneMatch(paymenttype -> paymenttype.getPaymenttype_id() == 10L)) {
            // In non-cash-only mode the coupon is not applied while an EC card payment exists
            applyLoyaltyCardCouponIfExists(customerCard, context);
        }
    }

    /**
     * Creates and applies the card's coupon when its card has a coupon template; otherwise it only
     * refreshes the basket and returns an already completed future.
     */
    public CompletableFuture<Object> applyLoyaltyCardCouponIfExists(CustomerCard customerCard, Context context) {
        String customerCardCouponTemplateId = customerCard != null ? customerCard.getCouponTemplateId() : null;
        if (customerCardCouponTemplateId != null) {
            // NON-CASH DISCOUNT
            // Remove possible non-cash discount paid by card
            if (settingsDao.getNonCashDiscountMode() == NonCashDiscountMode.EMPLOYEE_CUSTOMER_ONLY) {
                basketDiscountManager.removeNonCashDiscount(productorder);
            }

            // The coupon is created asynchronously and then goes through the normal voucher
            // checks. A failure only shows an error. The returned future completes after that.
            return couponRepository.createCoupon(customerCardCouponTemplateId, customerCard.getCardId())
                    .thenApply((coupon) -> {
                        onHandleVoucher(coupon, context);
                        return null;
                    })
                    .exceptionally((e) -> {
                        WiLog.e(LOGTAG, "applyLoyaltyCard: Gutschein der Mitarbeiter-Karte konnte nicht erstellt werden!", e);
                        showError(R.string.employee_card_error_voucher_creation);
                        return null;
                    });

        } else {
            // Without a coupon template the basket is still recalculated through the refresh, so
            // callers see updated values.
            onRefreshBasket(false, context, true);
            return CompletableFuture.completedFuture(null);
        }
    }

    public void setShowCouponDialog(Boolean value) {
        showCouponDialog.postValue(value);
    }

    /**
     * Mirrors the order's loyalty record into the view; without a record the id is posted as an
     * empty string and the coins as null.
     */
    public void updateLoyaltyCard() {
        Productorderloyalty productorderloyalty = productorder != null ? productorder.getProductorderloyalty() : null;
        showLoyaltyCard.set(productorderloyalty != null);
        this.loyaltyCardId.postValue(productorderloyalty != null ? productorderloyalty.getCardid() : "");
        this.loyaltyCardAvailableCoins.postValue(productorderloyalty != null ? productorderloyalty.getCoins() : null);
    }

    /**
     * Subtracts the used coins from the displayed count and from the stored loyalty record.
     * Example: 120 available and 30 used give 90. Nothing happens while no count is displayed.
     */
    public void useCoins(int coins) {
        if (loyaltyCardAvailableCoins.getValue() != null) {
            int newAvailableCoins = loyaltyCardAvailableCoins.getValue() - coins;
            loyaltyCardAvailableCoins.postValue(newAvailableCoins);
            Productorderloyalty productorderloyalty = basketRepository.getActiveProductorderloyalty();
            basketRepository.applyToActiveProductorderloyalty(productorderloyalty.getCardid(), productorderloyalty.getCoins() - coins);
        }
    }

    /**
     * Links the loyalty record to the saved order and stores it; a missing cash desk id or receipt
     * number is stored as 0.
     */
    private void saveLoyalty(Productorder productorder) {
        Productorderloyalty productorderloyalty = productorder != null ? productorder.getProductorderloyalty() : null;
        if (productorderloyalty != null) {
            productorderloyalty.setProductorder_id(productorder.getId());
            Long cashdesk_id = productorder.getCashdesk_id();
            productorderloyalty.setCashdesk_id(cashdesk_id != null ? cashdesk_id : 0);
            Long receiptnumber = productorder.getReceiptnumber();
            productorderloyalty.setReceiptnumber(receiptnumber != null ? receiptnumber : 0);

            productorderRepository.saveLoyalty(productorderloyalty);
        }
    }

    /**
     * Stores the order's coupons with the last error so coupon use can be retried later.
     */
    private void saveUseCouponsNeeded(Productorder productorder, String lasterror) {
        productorderRepository.saveProductordercoupons(productorder, lasterror);
    }

    /**
     * Removes single-purpose voucher items whose code is in the list, then recalculates and
     * refreshes. A recalculation error is reported as a failed local save.
     */
    public void removeVouchersByCode(List<String> voucherCodes, Context context) {
        List<Productorderitem> voucherableItems = new ArrayList<>();
        // Iterates over a copy because removeBasketItemFromProductorder changes the order's own
        // item list, and changing the list while iterating it would throw
        // ConcurrentModificationException.
        voucherableItems.addAll(productorder.getOrderItems());

        voucherableItems.stream()
                .filter((productorderitem) -> productorderitem.getVouchercode() != null && voucherCodes.contains(productorderitem.getVouchercode()) && productorderitem.getBusinesscasetype_id().equals(Businesscasetype.EINZWECKGUTSCHEINEINLOESUNG.getId())) //filter items by voucher code and single purpose
                .forEach(productorderitem -> {
                    dataManager.removeBasketItemFromProductorder(productorder.getOrderItems(), productorderitem, productorder.getActiveBasketVoucher());
                });

        try {
            productorderRepository.recalculate(productorder, productorder.getOrderDiscount() == null);
            CashpointOrderHolder.getInstance().setProductorder(productorder);
            onRefreshBasket(false, context, true);
        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "removeVouchersByCode", e);
            onSaveOrderFailed("Bei der Neuberechnung der Werte für den Kauf ist ein Fehler aufgetreten: " + e.getMessage(), true);
        }
    }
}
