/*
 * Works out which search types are offered and used: fixed kinds from SearchTypeEnum plus the
 * searchable bill forms supplied by SearchEntityUserCache. It maps a few short names such as
 * "Voucher" to form numbers in both directions and reads form metadata to build BillForm objects.
 * It also reads entity config rows to tell whether an entity is enabled and synchronised.
 * getSearchType assembles one ordered list and converts each item with a producer, giving view
 * objects for the front end or business objects for the searcher. The canSearch and getToSearch
 * methods narrow a selected type against the types available to the user.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.SearchConfig;
import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.SearchTypeVO;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SearchTypeManager {

    private static Log log = LogFactory.getLog(SearchTypeManager.class);

    /**
     * Model type value that marks a form as base data in isBaseData.
     */
    private static final String FORM_MODEL_TYPE_BASE = "base";

    /**
     * The forward map has lower-cased short names as keys and form numbers as values. The reverse
     * map keeps the short name in its original case, e.g. "voucher" -> "gl_voucher" and
     * "gl_voucher" -> "Voucher".
     */
    private Map<String, String> nameToNumberMap = new HashMap<>();
    private Map<String, String> numberToNameMap = new HashMap<>();

    private BillForm user;
    private BillForm org;
    private BillForm voucher;
    private BillForm tripReimburseBill;

    /**
     * Holder idiom: the shared instance is built when Holder is first initialised, on the first
     * call to get(). The public constructor still allows other instances, each with its own maps.
     */
    private static class Holder {
        private static SearchTypeManager instance = new SearchTypeManager();
    }

    public static SearchTypeManager get() {
        return Holder.instance;
    }

    public SearchTypeManager() {
        init();
    }

    /**
     * Runs from the constructor, so the four built-in forms and both name maps are filled before
     * any lookup.
     */
    private void init() {
        user = new BillForm("bos_user", "bos_user", true);
        org = new BillForm("bos_adminorg", "bos_adminorg", true);
        voucher = new BillForm("gl_voucher", "gl_voucher", false);
        tripReimburseBill = new BillForm("er_tripreimbursebill", "er_tripreimbursebill", false);

        putBillFormNumber("Voucher", voucher.getNumber());
        putBillFormNumber("TripReimburseBill", tripReimburseBill.getNumber());
        putBillFormNumber("User", user.getNumber());
        putBillFormNumber("Org", org.getNumber());
    }

    /**
     * Only the forward key is lower-cased, which is why toFrontEndValue returns "Voucher" with its
     * capital.
     */
    private void putBillFormNumber(String key, String value) {
        nameToNumberMap.put(key.toLowerCase(), value);
        numberToNameMap.put(value, key);
    }

    public BillForm getUser() {
        return user;
    }

    public BillForm getOrg() {
        return org;
    }

    public BillForm getVoucher() {
        return voucher;
    }

    public BillForm getTripReimburseBill() {
        return tripReimburseBill;
    }

    /**
     * 获取实体
     *
     * @param billFormNumber 表单标识(模型标识与实体标识)，支持模型名称，但建议用标识(模型标识与实体标识)
     * @return 实体
     */
    public BillForm fromNumber(String billFormNumber) {
        // Lower-casing happens first, so a null argument fails here. A name that
        // SearchTypeEnum.fromName recognises denotes a fixed search type, not a form, and gives
        // null.
        billFormNumber = billFormNumber.toLowerCase();
        if (SearchTypeEnum.fromName(billFormNumber) != null) {
            return null;
        }
        // 支持 Voucher等短名称
        billFormNumber = nameToNumberMap.getOrDefault(billFormNumber, billFormNumber);
        // Failures are rethrown here, so this method gives null only for enum names.
        return doFromNumber(billFormNumber, true);
    }

    /**
     * @param throwExeception 获取实体数据失败时是否抛出异常
     */
    private BillForm doFromNumber(String billFormNumber, boolean throwExeception) {
        // Any exception while reading the form config is logged. It is then either rethrown as a
        // KDException with code ais_error or turned into a null result.
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(billFormNumber);
            String entityNumber = formConfig.getEntityTypeId();
            BillForm billForm = new BillForm();
            // The number stays as given while the entity number comes from the form config, so the
            // two can differ.
            billForm.setBasedata(isBaseData(formConfig.getModelType()));
            billForm.setNumber(billFormNumber);
            billForm.setEntityNumber(entityNumber);
            return billForm;
        } catch (Exception e) {
            log.warn(String.format("获取表单%s的元数据遇到问题。%s", billFormNumber, e.getMessage()), e);
            if (throwExeception) {
                throw new KDException(new ErrorCode("ais_error",
                        String.format(ResManager.loadKDString("获取表单%s的元数据遇到问题", "SearchTypeManager_0", "bos-ais-core"), billFormNumber)));
            }
            return null;
        }
    }

    /**
     * 是否基础资料
     */
    public boolean isBaseData(String modelType) {
        // equals is called on the constant, so a null modelType gives false.
        return FORM_MODEL_TYPE_BASE.equals(modelType);
    }

    /**
     * Known form numbers map back to short names, e.g. "gl_voucher" -> "Voucher". Any other value,
     * including other form numbers, is reported as the generic BillForm type name.
     */
    public String toFrontEndValue(String type) {
        return numberToNameMap.getOrDefault(type, SearchTypeEnum.BillForm.name());
    }

    public String toBackEndValue(String type) {
        // Like fromNumber, the lookup is lower-cased, so "Voucher" and "voucher" both map to
        // "gl_voucher"; an unknown name is returned unchanged.
        return nameToNumberMap.getOrDefault(type.toLowerCase(), type);
    }

    /**
     * An entity counts as searchable only if its config row exists, enable is true and status
     * equals the number of SynStatusEnum.DONE. With no row the result is false.
     */
    public boolean isSearchable(String entityNumber) {
        String selectFields = String.join(",", Arrays.asList("id", "entitynumber", "status", "enable"));
        DynamicObject dmo = EntityConfigProxy.queryByEntityNumber(entityNumber, selectFields);
        if (dmo == null) {
            return false;
        }
        return dmo.getBoolean("enable") && SynStatusEnum.DONE.getNumber().equals(dmo.getString("status"));
    }

    /**
     * Gives the configured entityfield, or null when the entity has no config row.
     */
    public String getEntityField(String entityNumber) {
        String selectFields = String.join(",", Arrays.asList("id", "entityfield"));
        DynamicObject dmo = EntityConfigProxy.queryByEntityNumber(entityNumber, selectFields);
        if (dmo == null) {
            return null;
        }
        return dmo.getString("entityfield");
    }

    /**
     * A failure to load the entity is logged and gives an empty caption instead of an exception.
     */
    public String getCaption(String entityNumber) {
        MainEntityType entity;
        try {
            entity = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
        return entity.getDisplayName().getLocaleValue();
    }

    /**
     * 返回 表单实体名称和所属业务产品名称
     */
    private String getDescIncludeAppName(String entityNumber) {
        try {
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            AppInfo appInfo = EntityMetadataCache.getAppInfo(entity.getBizAppNumber());
            return String.format("%s(%s)", entity.getDisplayName().getLocaleValue(),
                    appInfo.getName().getLocaleValue());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
    }

    public AvailableSearchType getAvailableSearchType() {
        AvailableSearchType type = new AvailableSearchType();

        // Help is offered only when SearchConfig enables help search.
        boolean includeHelp = SearchConfig.isSearchHelp();

        List<SearchTypeEnum> other = new ArrayList<>();
        for (SearchTypeEnum e : SearchTypeEnum.values()) {
            // Keeps every enum value except BillForm, and keeps Help only when includeHelp is
            // true. E.g. with includeHelp false, Help fails both halves of the condition and is
            // dropped.
            if (e != SearchTypeEnum.BillForm &&
                    (includeHelp && e == SearchTypeEnum.Help || e != SearchTypeEnum.Help)) {
                other.add(e);
            }
        }
        type.setOther(other);

        // Bill forms are listed separately from the fixed types, taken from SearchEntityUserCache.
        type.setBillForm(getSearchableBillForm());
        return type;
    }

    public List<SearchTypeVO> getInitialSearchType() {
        List<SearchTypeVO> data = new ArrayList<>();
        for (SearchTypeEnum e : SearchTypeEnum.values()) {
            // BillForm and MPQingCard never appear in the initial list. Help is skipped in the
            // loop and appended afterwards, so it comes last.
            if (e != SearchTypeEnum.BillForm && e != SearchTypeEnum.Help && e != SearchTypeEnum.MPQingCard) {
                data.add(new SearchTypeVO(e.name(), e.getDesc()));
            }
        }
        data.add(new SearchTypeVO(SearchTypeEnum.Help.name(), SearchTypeEnum.Help.getDesc()));

        return data;
    }

    public List<SearchTypeBO> getToSearchType(String selectType) {
        // Wraps the lookup only to log how long it took.
        long start = System.currentTimeMillis();
        List<SearchTypeBO> result = doGetToSearchType(selectType);
        log.info(String.format("doGetToSearchType takes %s ms", System.currentTimeMillis() - start));
        return result;
    }

    private List<SearchTypeBO> doGetToSearchType(String selectType) {
        // "All" expands to every type. A SearchTypeEnum name gives that single type. Any other
        // value is treated as an entity number and must match one of the user's searchable forms.
        if (SearchTypeEnum.All.name().equals(selectType)) {
            return getSearchTypeBO();
        }
        SearchTypeEnum searchTypeEnum = SearchTypeEnum.fromName(selectType);
        if (searchTypeEnum != null) {
            return Collections.singletonList(toSearchTypeBO(searchTypeEnum));
        }
        List<BillForm> billForms = SearchEntityUserCache.get().getSearchableBillForm();
        BillForm bf = CollectionUtil.findByValue(billForms, selectType, (e, v) -> e.getEntityNumber().equals(selectType));
        // An entity number outside the searchable forms is logged with the current user's id and
        // name, and gives an empty list rather than an error.
        if (bf == null) {
            RequestContext ctx = RequestContext.get();
            log.warn(String.format("user(%s, %s) call unauthorized bill form %s", ctx.getCurrUserId(), ctx.getUserName(), selectType));
            return new ArrayList<>(0);
        }
        return Collections.singletonList(toSearchTypeBO(bf));
    }

    public SearchTypeBO findSearchTypeByNumber(List<SearchTypeBO> list, String number) {
        // Matches by case-sensitive equality on the number.
        return CollectionUtil.findByValue(list, number, (e, v) -> e.getNumber().equals(number));
    }

    /**
     * Variant without the All entry, producing business objects for the searcher.
     */
    private List<SearchTypeBO> getSearchTypeBO() {
        return getSearchType(false, (searchTypeEnum, billForm) -> {
            if (searchTypeEnum != null) {
                return toSearchTypeBO(searchTypeEnum);
            } else {
                return toSearchTypeBO(billForm);
            }
        });
    }

    /**
     * Variant with the All entry, producing view objects for the front end.
     */
    public List<SearchTypeVO> getSearchType() {
        return getSearchType(true, (searchTypeEnum, billForm) -> {
            if (searchTypeEnum != null) {
                return toSearchTypeVO(searchTypeEnum);
            } else {
                return toSearchTypeVO(billForm);
            }
        });
    }

    /**
     * Order of the result: All (only if includeAll), the other enum types except BillForm and
     * Help, then the bill forms, then Help if enabled. The producer receives either an enum with a
     * null form, or a null enum with a form.
     */
    private <T> List<T> getSearchType(boolean includeAll, BiFunction<SearchTypeEnum, BillForm, T> producer) {
        List<BillForm> billForms;
        try {
            // 动态表单元数据
            billForms = getSearchableBillForm();
            for (BillForm billForm : billForms) {
                // Captions are written onto the BillForm objects themselves before the duplicate
                // check compares them.
                billForm.setDesc(getCaption(billForm.getEntityNumber()));
            }
            // Pairwise check: every later form sharing form i's caption gets the app-name form,
            // and so does form i. E.g. captions [Expense, Expense, Report]: at i=0, form 1
            // matches, so forms 1 and 0 become "Expense(AppB)" and "Expense(AppA)". At i=1,
            // "Expense(AppB)" differs from "Report", so nothing changes.
            for (int i = 0; i < billForms.size() - 1; i++) {
                BillForm ibillForm = billForms.get(i);
                boolean duplicateName = false;
                for (int j = i + 1; j < billForms.size(); j++) {
                    BillForm jbillForm = billForms.get(j);
                    // 重名
                    if (ibillForm.getDesc().equals(jbillForm.getDesc())) {
                        duplicateName = true;
                        jbillForm.setDesc(getDescIncludeAppName(jbillForm.getEntityNumber()));
                    }
                }
                if (duplicateName) {
                    ibillForm.setDesc(getDescIncludeAppName(ibillForm.getEntityNumber()));
                }
            }
        } catch (Exception e) {
            // 异常时不抛出，返回空列表
            log.warn("getUsableEntities() error: " + e.getMessage(), e);
            // Any failure while loading or captioning forms leaves only the fixed enum types in
            // the result.
            billForms = new ArrayList<>(0);
        }

        // Capacity allows for every form plus every enum value.
        List<T> data = new ArrayList<>(billForms.size() + SearchTypeEnum.values().length);
        for (SearchTypeEnum e : SearchTypeEnum.values()) {
            if (e == SearchTypeEnum.All) {
                if (includeAll) {
                    data.add(producer.apply(e, null));
                }
            } else if (e != SearchTypeEnum.BillForm && e != SearchTypeEnum.Help) {
                data.add(producer.apply(e, null));
            }
        }
        long start = System.currentTimeMillis();
        // 动态表单
        for (BillForm e : billForms) {
            data.add(producer.apply(null, e));
        }
        log.info(String.format("ais--BillForm to searchType takes %s ms", System.currentTimeMillis() - start));

        if (SearchConfig.isSearchHelp()) {
            data.add(producer.apply(SearchTypeEnum.Help, null));
        }

        return data;
    }

    private List<BillForm> getSearchableBillForm() {
        return SearchEntityUserCache.get().getSearchableBillForm();
    }

    /**
     * Form-backed types are always marked for ES search, while enum types take that flag from the
     * enum.
     */
    public SearchTypeBO toSearchTypeBO(BillForm b) {
        SearchTypeBO st = new SearchTypeBO(b.getEntityNumber());
        st.setBasedata(b.isBasedata());
        st.setNumber(b.getNumber());
        st.setFieldName(b.getFieldName());
        st.setFieldNumber(b.getFieldNumber());
        st.setEs(true);
        return st;
    }

    private SearchTypeBO toSearchTypeBO(SearchTypeEnum type) {
        SearchTypeBO st = new SearchTypeBO(type.getNumber());
        st.setEs(type.isEs());
        return st;
    }

    private SearchTypeVO toSearchTypeVO(SearchTypeEnum type) {
        SearchTypeVO st = new SearchTypeVO(type.name(), type.getDesc());
        // Only MPQingCard gets a searchable-field label, the localized card name.
        if (type == SearchTypeEnum.MPQingCard) {
            st.setField(Collections.singletonList(ResManager.loadKDString("卡片名称", "SearchTypeManager_1", "bos-ais-core")));
        }
        return st;
    }

    private SearchTypeVO toSearchTypeVO(BillForm billForm) {
        SearchTypeVO st = new SearchTypeVO(billForm.getNumber(), billForm.getDesc());
        // The form view carries the form number as its value and the form's field names as its
        // fields.
        st.setField(billForm.getFieldName());
        return st;
    }

    public Set<String> getEntityNumber(List<BillForm> list) {
        // Duplicate entity numbers collapse into one entry; the initial capacity is only a sizing
        // hint.
        Set<String> set = new HashSet<>(2);
        for (BillForm e : list) {
            set.add(e.getEntityNumber());
        }
        return set;
    }

    /**
     * 判断用户当前是否可使用toSearchType功能
     *
     * @param selectType         当前选择的类型
     * @param availableSearchTypes 用户可用的类型
     * @param toSearchType         待判断的类型
     */
    public boolean canSearch(String selectType, List<SearchTypeEnum> availableSearchTypes, SearchTypeEnum toSearchType) {
        // selectType must equal toSearchType's name or "All", ignoring case; then toSearchType
        // must appear in the available list by exact name. E.g. selectType "all" with App
        // available gives true for App.
        if (!toSearchType.name().equalsIgnoreCase(selectType) &&
                !SearchTypeEnum.All.name().equalsIgnoreCase(selectType)) {
            return false;
        }
        for (SearchTypeEnum e : availableSearchTypes) {
            if (toSearchType.name().equals(e.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断用户当前是否可使用toSearchType功能
     *
     * @param selectType           当前选择的类型
     * @param availableSearchTypes 用户可用的类型
     * @param toSearchType         待判断的类型
     */
    public boolean canSearch(String selectType, List<BillForm> availableSearchTypes, BillForm toSearchType) {
        // Same rule for forms: selectType must be this form's number or "All", ignoring case, and
        // the form must be among those available.
        return (toSearchType.getNumber().equalsIgnoreCase(selectType)
                || SearchTypeEnum.All.name().equalsIgnoreCase(selectType))
                && canSearch(availableSearchTypes, toSearchType);
    }

    /**
     * Availability is decided by matching form numbers without regard to case.
     */
    public boolean canSearch(List<BillForm> availableSearchTypes, BillForm type) {
        String number = type.getNumber();
        for (BillForm e : availableSearchTypes) {
            if (number.equalsIgnoreCase(e.getNumber())) {
                return true;
            }
        }
        return false;
    }


    public List<BillForm> getToSearchBillForm(List<BillForm> availableBillForms, BillForm select) {
        // A null selection means every available form is searched.
        return select == null ? availableBillForms : Collections.singletonList(select);
    }

    public List<BillForm> getToSearchBillForm(List<BillForm> availableBillForms, String type) {
        // Resolved through the shared instance. An enum name resolves to null, so all available
        // forms are returned. A form that is not available gives an empty list. Unreadable form
        // metadata throws from fromNumber.
        BillForm billFormType = get().fromNumber(type);
        if (billFormType != null && !canSearch(availableBillForms, billFormType)) {
            return new ArrayList<>(0);
        }
        return getToSearchBillForm(availableBillForms, billFormType);
    }

    public List<SearchTypeEnum> getOtherSearchType(AvailableSearchType availableSearchType, String selectType) {
        // Only AppMenu, App and MPQingCard are checked, and they are added in that order.
        List<SearchTypeEnum> toSearchTypes = new ArrayList<>(2);
        if (canSearch(selectType, availableSearchType.getOther(), SearchTypeEnum.AppMenu)) {
            toSearchTypes.add(SearchTypeEnum.AppMenu);
        }
        if (canSearch(selectType, availableSearchType.getOther(), SearchTypeEnum.App)) {
            toSearchTypes.add(SearchTypeEnum.App);
        }
        if (canSearch(selectType, availableSearchType.getOther(), SearchTypeEnum.MPQingCard)) {
            toSearchTypes.add(SearchTypeEnum.MPQingCard);
        }
        return toSearchTypes;
    }

    public List<SearchTypeEnum> getToSearchTypeEnum(List<SearchTypeEnum> availables, SearchTypeEnum select) {
        // A null selection means every available enum type is searched.
        return select == null ? availables : Collections.singletonList(select);
    }

}
