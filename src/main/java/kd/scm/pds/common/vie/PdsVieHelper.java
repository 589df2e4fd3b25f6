/*
 * Static helpers behind a live reverse-auction (bidding) screen, shared by buyer and supplier
 * forms through a PdsVieContext that carries the project, turns, bidding round, supplier and
 * loaded bidding bill. Quotes are read from the database, and the newest quote per purchase line
 * and supplier is kept. These are ranked by price or amount and written into a tenant-wide
 * distributed cache so other sessions can read the latest prices, ranks and last quotes without
 * querying again. Other helpers keep supplier online counters, one-shot notification ids and
 * commit flags in the same cache under keys built from project, turns and bidding round. The rest
 * derives countdown and end times from the bill's open, pause and added-time fields and checks
 * submitted prices against limits and the previous price.
 */
package kd.scm.pds.common.vie;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.enums.VieTurnsEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsVieHelper {

    /**
     * Writes the "initial" flag for this project and bidding round, keyed
     * "projectId_vieturns_initial", with the context's bid-times value as the timeout argument of
     * put. isInitializeRedisCache reads the same key.
     */
    public static void allowInitializeRedisCache(PdsVieContext context, String status) {
        String initialKey = new StringBuilder().append(String.valueOf(context.getProjectId()))
            .append('_').append(context.getVieturns()).append('_')
            .append("initial").toString();
        getInstance().put(initialKey, status, context.getBidtimes());
    }

    /**
     * Every cache call in this class goes through here, so all keys live in one distributed region
     * named after the current tenant id plus "_pds". Two tenants never share an entry, but all
     * projects of a tenant do, which is why each key starts with the project id.
     */
    public static DistributeSessionlessCache getInstance() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RequestContext.get().getTenantId() + "_pds");
        return cache;
    }

    /**
     * Same scheme as allowInitializeRedisCache with the suffix "refresh"; isRefreshRedisCache
     * reads it back.
     */
    public static void allowRefreshRedisCache(PdsVieContext context, String status) {
        String refreshKey = new StringBuilder().append(String.valueOf(context.getProjectId()))
            .append('_').append(context.getVieturns()).append('_')
            .append("refresh").toString();
        getInstance().put(refreshKey, status, context.getBidtimes());
    }

    /**
     * Packs one supplier's rank with the package-level and project-level rank and amount fields
     * copied from that supplier's quote row. The best quote of the line is kept next to it so
     * callers can show the leader beside each supplier.
     */
    public static HashMap<String, Object> createRankMap(int rank,
                                                        DynamicObject optimalQuote, DynamicObject supplierQuote) {
        HashMap<String, Object> rankMap = new HashMap<String, Object>(4);
        rankMap.put("rank", rank);
        rankMap.put("pkgrank", supplierQuote.get("pkgrank"));
        rankMap.put("pkgamount", supplierQuote.get("pkgamount"));
        rankMap.put("pkgtaxamount", supplierQuote.get("pkgtaxamount"));
        rankMap.put("prorank", supplierQuote.get("prorank"));
        rankMap.put("proamount", supplierQuote.get("proamount"));
        rankMap.put("protaxamount", supplierQuote.get("protaxamount"));
        rankMap.put("optimalquote", optimalQuote);
        rankMap.put("supplierquote", supplierQuote);
        return rankMap;
    }

    /**
     * The context is resolved through the extension plugin factory by class name rather than
     * constructed here, so a registered extension can supply its own context instance.
     */
    public static PdsVieContext getContextInstance() {
        PdsVieContext context = (PdsVieContext)ExtPluginFactory.getInstance().getExtPluginInstance(
            PdsVieContext.class.getSimpleName(), PdsVieContext.class.getName());
        return context;
    }

    /**
     * Returns "1" when no audited negotiation bill exists. It returns the bill's own turns only
     * when its negotiatetype is "4", and "0" for any other type.
     */
    public static String getLastNegTurns(DynamicObject negBillObj) {
        if (negBillObj != null) {
            if (negBillObj.getString("negotiatetype").equals("4")) {
                return negBillObj.getString("turns");
            }
            return "0";
        }
        return "1";
    }

    /**
     * Among the project's audited negotiation bills, picks the one with the highest numeric turns.
     * On equal turns the first row returned by the query is kept. Returns null when none exist.
     */
    public static DynamicObject getLastNegTurnsObj(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId)
            .and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        DynamicObjectCollection negObjs = QueryServiceHelper.query("src_negotiatebill",
            "negotiatetype,turns", qfilter.toArray());
        if ((null != negObjs) && negObjs.size() != 0) {
            return negObjs.stream()
                .max((e1, e2) -> e1.getInt("turns") - e2.getInt("turns")).get();
        }
        return null;
    }

    /**
     * Turn rows are compared by vieturns parsed as an int, so "10" beats "9". A value that is not
     * numeric throws NumberFormatException.
     */
    public static DynamicObject getLastVieTurnsObj(DynamicObject vieBillObj,
                                                   String turns) {
        if (vieBillObj == null) {
            return null;
        }
        DynamicObjectCollection vieTurnsObjs = vieBillObj
            .getDynamicObjectCollection("entryentityturns");
        if ((null != vieTurnsObjs) && (vieTurnsObjs.size() != 0)) {
            // With no turns filter, the highest bidding round over all turns wins, and a non-empty
            // collection always yields a row. With a filter, only rows whose turns equal it count,
            // and null comes back when none match.
            if (turns == null) {
                return vieTurnsObjs.stream()
                    .max(Comparator.comparingInt(e -> Integer.parseInt(e.getString("vieturns"))))
                    .get();
            }
            return vieTurnsObjs.stream()
                .filter(e -> e.getString("turns").equals(turns))
                .max(Comparator.comparingInt(e -> Integer.parseInt(e.getString("vieturns"))))
                .orElse(null);
        }
        return null;
    }

    /**
     * The bidding bill is loaded with the project id as its primary key. When there is no bill, or
     * no matching round, the first bidding round value is returned, so callers always get a round.
     */
    public static String getLastVieTurns(long projectId, String turns) {
        DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId),
            "src_competebill");
        DynamicObject turnsObj = getLastVieTurnsObj(vieBillObj, turns);
        if (null != turnsObj) {
            return turnsObj.getString("vieturns");
        }
        return VieTurnsEnums.VIE01.getValue();
    }

    /**
     * Purchase lines of the project for one turns value, read through the generic purlist query.
     */
    public static DynamicObjectCollection getPurchasePurlist(long projectId, String turns) {
        QFilter qfilter = new QFilter("project", "=", projectId).and("turns", "=", turns);
        return getPurlist(qfilter);
    }

    /**
     * Selects all fields of the purlist view rather than a fixed list, so rows carry whatever
     * fields that entity defines.
     */
    public static DynamicObjectCollection getPurlist(QFilter qfilter) {
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields,
            qfilter.toArray());
        return rows;
    }

    /**
     * Tech scheme "1" takes the lines already shown in the form's entryentity. Any other scheme
     * queries lines with a real supplier (id above 0), the context's turns and billtype "2".
     * Either way the ids come from "purlist.id".
     */
    public static Set<Long> getPurlistIds(PdsVieContext context) {
        DynamicObjectCollection purlistObjs = null;
        if (context.getVieTechScheme().equals("1")) {
            purlistObjs = context.getView().getModel().getEntryEntity("entryentity");
        } else {
            QFilter qfilter = new QFilter("project", "=", context.getProjectId())
                .and("supplier", ">", Long.valueOf(0L))
                .and("turns", "=", context.getTurns())
                .and("billtype", "=", "2");
            purlistObjs = QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilter.toArray());
        }
        if ((purlistObjs == null) || (purlistObjs.size() == 0)) {
            // The empty set returned here cannot be modified, so callers must not add to it.
            return Collections.emptySet();
        }
        return purlistObjs.stream()
            .map(e -> Long.valueOf(e.getLong("purlist.id"))).collect(Collectors.toSet());
    }

    /**
     * The quote bill id comes from the "quoteid" custom parameter the form was opened with and is
     * converted via object2Long.
     */
    public static long getQuoteBillId(PdsVieContext context) {
        Map<String, Object> params = context.getView().getFormShowParameter().getCustomParams();
        long quoteBillId = PdsCommonUtils.object2Long(params.get("quoteid"));
        return quoteBillId;
    }

    /**
     * Returns null for id 0, for a bill that does not load, and for a quote bill not marked
     * iscompete. A competing bill yields its project, supplier, bill id, turns and the project's
     * latest bidding round.
     */
    public static Map<String, Object> getQuoteBillMap(long billId) {
        if (billId == 0L) {
            return null;
        }
        DynamicObject quoBillObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId),
            "tnd_quotebill");
        if (quoBillObj == null) {
            return null;
        }
        if (!quoBillObj.getBoolean("iscompete")) {
            return null;
        }
        Map<String, Object> resultMap = new HashMap<String, Object>(8);
        resultMap.put("projectid", quoBillObj.getString("project.id"));
        resultMap.put("supplierid", quoBillObj.getString("supplier.id"));
        resultMap.put("suppliername", quoBillObj.getString("supplier.name"));
        resultMap.put("billid", SrmCommonUtil.getPkValue(quoBillObj));
        resultMap.put("turns", quoBillObj.getString("turns"));
        // Passing null for turns takes the highest bidding round across all turns, not just the
        // quote bill's own turns.
        String vieturns = getLastVieTurns(PdsCommonUtils
                        .object2Long(quoBillObj.getLong("project.id")), null);
        resultMap.put("vieturns", vieturns);
        return resultMap;
    }

    /**
     * Fills context quote data with the newest quote per purchase line and supplier, grouped by
     * purchase line. The lines come from getPurlistIds. When vie_purlist is "1" only the context's
     * bidding round is read. The method leaves context untouched when nothing is found.
     */
    public static void getQuoteDataFromDB(PdsVieContext context) {
        Set<Long> purlistSet = getPurlistIds(context);
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and("purlist", "in", purlistSet);
        if ("1".equals(context.getVie_purlist())) {
            qfilter.and("vieturns", "=", context.getVieturns());
        }

        // The order "purlist,supplier,quotedate desc" is what makes the first row of each
        // purlist|supplier group its newest quote below. Changing it changes which quote wins.
        StringBuilder orderBy = new StringBuilder().append("purlist").append(',');
        orderBy.append("supplier").append(',');
        orderBy.append("quotedate").append(' ').append("desc");

        String selectfields = "id,purlist.package.id,"
            + DynamicObjectUtil.getSelectfields("src_vie_detailf7", true);
        DynamicObjectCollection quoteRows = QueryServiceHelper.query("src_vie_detailf7", selectfields,
            qfilter.toArray(), orderBy.toString());
        if (quoteRows == null || quoteRows.size() <= 0) {
            return;
        }
        // groupingBy with toList keeps the query order, so value.get(0) is the newest row.
        // Example: supplier S quoted 100 at 10:00 and 95 at 10:05 on line L, and the "L|S" entry
        // holds the 95 row.
        Map<String, DynamicObject> quoteDataMap = quoteRows.stream()
            .collect(Collectors
                .groupingBy(e -> e.getString("purlist") + '|' + e.getString("supplier"),
                    Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        Set<Long> entryIds = new HashSet<Long>(quoteDataMap.size());
        for (Map.Entry<String, DynamicObject> entry : quoteDataMap.entrySet()) {
            entryIds.add(entry.getValue().getLong("id"));
        }
        // Rows are filtered by the ids of the winners, so every row that shares a winner's id
        // survives. The rest are dropped, and what remains is grouped by purchase line for
        // ranking.
        Map<String, List<DynamicObject>> quoteData = quoteRows.stream()
            .filter(e -> entryIds.contains(e.getLong("id")))
            .collect(Collectors.groupingBy(e -> e.getString("purlist")));
        context.setQuoteData(quoteData);
    }

    /**
     * Gives the total bidding time in milliseconds. Before any pause it is bidtime plus addtime in
     * minutes, e.g. 10 and 2 give 720000. Once paused it is the stored bidrestoftime, and while
     * bidding again addtime is added on top. A pausetime with any other status gives 0. The minute
     * products are computed in int before widening.
     */
    public static long getRemainTimes(PdsVieContext context) {
        String bidStatus = context.getBidStatus();
        int bidTime = context.getVieBillObj().getInt("bidtime");
        int addTime = context.getVieBillObj().getInt("addtime");
        long bidrestOfTime = context.getVieBillObj().getLong("bidrestoftime");
        Date pauseTime = context.getVieBillObj().getDate("pausetime");
        long remainTimes = 0L;
        if (null == pauseTime) {
            remainTimes = bidTime * 60 * 1000 + addTime * 60 * 1000;
        } else {
            if (bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue()))
                remainTimes = bidrestOfTime;
            else if (bidStatus.equals(SrcVieStatusEnums.BIDDING.getValue())) {
                remainTimes = bidrestOfTime + addTime * 60 * 1000;
            }
        }
        return remainTimes;
    }

    /**
     * Subtracts time already used from getRemainTimes. Without a pause it counts from opendate:
     * 720000 remaining, opened 5 minutes ago, gives 420000. A paused bid keeps its remainder
     * frozen. A resumed bid counts from pausestarttime, or keeps the full remainder when that is
     * missing. The result may be negative once time has run out.
     */
    public static long getRestOfTime(PdsVieContext context) {
        String bidStatus = context.getBidStatus();
        Date openDate = context.getVieBillObj().getDate("opendate");
        Date pauseTime = context.getVieBillObj().getDate("pausetime");
        Date pauseRestartDate = context.getVieBillObj().getDate("pausestarttime");
        Date currTime = TimeServiceHelper.now();
        long restOfTimes = 0L;
        long remainTimes = getRemainTimes(context);
        if (null == pauseTime) {
            restOfTimes = remainTimes - (currTime.getTime() - openDate.getTime());
        } else {
            if (bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue()))
                restOfTimes = remainTimes;
            else if (bidStatus.equals(SrcVieStatusEnums.BIDDING.getValue())) {
                if (null != pauseRestartDate)
                    restOfTimes = remainTimes - (currTime.getTime() - pauseRestartDate.getTime());
                else {
                    restOfTimes = remainTimes;
                }
            }
        }
        return restOfTimes;
    }

    /**
     * Purchase lines of one supplier bill. parentid is compared as a string of the bill id.
     */
    public static DynamicObjectCollection getSupplierPurlist(long billId) {
        QFilter qfilter = new QFilter("parentid", "=", String.valueOf(billId));
        return getPurlist(qfilter);
    }

    /**
     * Loads this supplier's bidding detail rows for the project and groups them by purchase line
     * id. Because the load is ordered by quotedate descending, each list starts with the
     * supplier's newest quote on that line. Returns null rather than an empty map when there are
     * none.
     */
    public static Map<String, List<DynamicObject>> getSupplierQuoteMap(PdsVieContext context) {
        QFilter qfilter = new QFilter("project", "=", context.getProjectId())
            .and("supplier", "=", Long.valueOf(context.getSupplierId()))
            .and("purlist", ">", Long.valueOf(0L));
        String selectfields = DynamicObjectUtil.getSelectfields("src_vie_detailf7", true);
        DynamicObject[] quoteRows = BusinessDataServiceHelper.load("src_vie_detailf7", selectfields,
            qfilter.toArray(), "quotedate desc");
        if ((quoteRows == null) || (quoteRows.length == 0)) {
            return null;
        }
        return Arrays.asList(quoteRows).stream()
            .collect(Collectors.groupingBy(e -> e.getString("purlist.id")));
    }

    /**
     * Tax type defaults to "1" when the bill has none. Elsewhere "2" selects untaxed price fields
     * and anything else selects taxed ones.
     */
    public static String getTaxType(DynamicObject vieBillObj) {
        return PdsCommonUtils.object2String(vieBillObj.get("taxtype"), "1");
    }

    /**
     * Decision type defaults to "1". Elsewhere "2" switches from unit-price to amount fields.
     */
    public static String getDecisionType(DynamicObject vieBillObj) {
        return PdsCommonUtils.object2String(vieBillObj.get("decisiontype"), "1");
    }

    public static String getSumType(DynamicObject vieBillObj) {
        return PdsCommonUtils.object2String(vieBillObj.get("sumtype"), "3");
    }

    /**
     * Checks existence first so a project without a bidding bill returns null instead of
     * attempting the load.
     */
    public static DynamicObject getVieBillObj(long projectId) {
        if (QueryServiceHelper.exists("src_competebill", Long.valueOf(projectId))) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId),
                "src_competebill");
        }
        return null;
    }

    /**
     * True when the initial flag is absent or equals "1". It is false only when some other value
     * has been stored, so a project that never wrote the flag counts as allowed.
     */
    public static boolean isInitializeRedisCache(PdsVieContext context) {
        String initialKey = new StringBuilder().append(String.valueOf(context.getProjectId()))
            .append('_').append(context.getVieturns()).append('_')
            .append("initial").toString();
        if ((getInstance().get(initialKey) != null)
            && !((String)getInstance().get(initialKey)).equals("1")) {
            return Boolean.FALSE.booleanValue();
        }
        return Boolean.TRUE.booleanValue();
    }

    /**
     * Same rule as isInitializeRedisCache applied to the refresh key.
     */
    public static boolean isRefreshRedisCache(PdsVieContext context) {
        String refreshKey = new StringBuilder().append(String.valueOf(context.getProjectId()))
            .append('_').append(context.getVieturns()).append('_')
            .append("refresh").toString();
        if ((getInstance().get(refreshKey) != null)
            && !((String)getInstance().get(refreshKey)).equals("1")) {
            return Boolean.FALSE.booleanValue();
        }
        return Boolean.TRUE.booleanValue();
    }

    /**
     * Rebuilds a target entry grid from sourceEntity rows matching sourceQfilter, in the order set
     * by orderby015. Fields named in excFields are skipped. With a context, it also marks each
     * supplier's online state, sets the price step and, for a supplier viewer, the quoted and
     * discarded flags.
     */
    public static void loadVieEntryData(PdsVieContext context, IFormView targetView, String sourceEntity,
                                        QFilter sourceQfilter, Set<String> excFields, String entryentity) {
        AbstractFormDataModel model = (AbstractFormDataModel)targetView.getModel();
        // The grid is cleared before loading, so when no source rows match it ends up empty, not
        // stale.
        model.deleteEntryData(entryentity);

        String selectfields = DynamicObjectUtil.getSelectfields(sourceEntity, true);
        String orderBy = PdsOrderByUtils.getOrderByString("orderby015");
        DynamicObject[] srouceRows = BusinessDataServiceHelper.load(sourceEntity, selectfields,
            new QFilter[] { sourceQfilter }, orderBy);
        if ((srouceRows == null) || (srouceRows.length == 0)) {
            return;
        }
        Set<Long> noDiscardSet = null;
        Set<Long> hasDiscardSet = null;
        // The discard sets are built before the supplier loop below, so they use the caller's
        // supplier id. That loop changes the id on the context and puts the caller's back after.
        if ((null != context) && (context.getVieBillObj().getBoolean("isdiscarded"))
            && (context.getSupplierId() > 0L)) {
            noDiscardSet = PdsPurlistUtils.getIsDiscardedPurilstIds(context.getProjectId(),
                context.getSupplierId(), false);
            hasDiscardSet = PdsPurlistUtils.getIsDiscardedPurilstIds(context.getProjectId(),
                context.getSupplierId(), true);
        }
        // Without a context no supplier is counted as online, so every isonline column below is
        // false.
        Set<Long> onLineSupIdSet = new HashSet<Long>(8);
        if (null != context) {
            Set<Long> supplierIdSet = new HashSet<Long>(8);
            for (int i = 0; i < srouceRows.length; i++) {
                DynamicObject row = srouceRows[i];
                Long supId = row.getLong("supplier.id");
                supplierIdSet.add(supId);
            }
            long callerSupplierId = context.getSupplierId();
            // getSupplierOnlineStatus reads the supplier from the context, so the context is
            // pointed at each supplier in turn. A count other than "0" means at least one live
            // session.
            for (Long supId : supplierIdSet) {
                context.setSupplierId(supId.longValue());
                String[] status = getSupplierOnlineStatus(context);
                if (!"0".equals(status[0])) {
                    onLineSupIdSet.add(supId);
                }
            }
            context.setSupplierId(callerSupplierId);
        }

        // A null context disables edit-aware handling, and the increase-price override below is
        // skipped entirely.
        boolean isAllowEdit = null == context ? false : context.getVieBillObj().getBoolean("isallowedit");
        EntryGrid entryGrid = (EntryGrid)targetView.getControl(entryentity);
        List<String> properties = DynamicObjectUtil.getContainerProperties(entryGrid);
        StringBuilder msg = new StringBuilder();
        // Values are collected into a TableValueSetter per row index and written in one batch at
        // the end, rather than a row at a time on the model.
        TableValueSetter ts = new TableValueSetter(new String[0]);
        for (int i = 0; i < srouceRows.length; i++) {
            DynamicObject row = srouceRows[i];
            for (String pro : properties) {
                if (!excFields.contains(pro)) {
                    try {
                        // srcentryid stores the source row's primary key so each grid row can be
                        // traced back to its detail row.
                        if (pro.equals("srcentryid")) {
                            ts.set("srcentryid", row.getPkValue(), i);
                        } else if (pro.equals("supplierip")) {
                            // supplierip is filled with the login IP of the current request for
                            // every row, not with the supplier's own address.
                            ts.set("supplierip", PdsCommonUtils.getLoginIp(), i);
                        } else if (pro.equals("isonline")) {
                            // Reads the supplier already placed in this row of the setter, so it
                            // depends on "supplier" coming before "isonline" in the grid's
                            // property order.
                            long supplierId = PdsCommonUtils.object2Long(ts.get("supplier", i));
                            if (onLineSupIdSet.contains(Long.valueOf(supplierId)))
                                ts.set("isonline", Boolean.valueOf(true), i);
                            else
                                ts.set("isonline", Boolean.valueOf(false), i);
                        } else if ((row.get(pro) instanceof DynamicObject)) {
                            ts.set(pro, row.getDynamicObject(pro).getPkValue(), i);
                        } else
                            ts.set(pro, row.get(pro), i);
                    } catch (Exception e) {
                        if (msg.length() > 0)
                            msg.append(";").append(e.getMessage());
                        else
                            msg.append("###setVal excption:").append(e.getMessage());
                    }
                }
            }
            if (context != null) {
                // The bill's reduce percentage replaces the row's value unless editing is allowed
                // and the row already has a non-zero increaseprice. Example: with editing allowed,
                // a row at 0 gets the bill's step while a row at 2 keeps 2.
                if ((!isAllowEdit) || (row.getBigDecimal("increaseprice")
                    .compareTo(BigDecimal.ZERO) == 0)) {
                    ts.set("increaseprice", context.getReducePct(), i);
                }
                ts.set("reducetype", context.getReduceType(), i);
            }
            // Discard flags apply only when a supplier is viewing. A line the supplier still
            // quotes gets isquote, and a discarded line gets isdiscarded2. The first set wins if a
            // line appears in both.
            if ((null != context) && (context.getSupplierId() > 0L)) {
                Long purlistId = row.getLong("purlist.id");
                if ((null != noDiscardSet) && (noDiscardSet.contains(purlistId)))
                    ts.set("isquote", Boolean.valueOf(true), i);
                else if ((null != hasDiscardSet) && (hasDiscardSet.contains(purlistId))) {
                    ts.set("isdiscarded2", Boolean.valueOf(true), i);
                }
            }
        }
        BizLog.log(msg.toString());
        model.batchCreateNewEntryRow(entryentity, ts);
    }

    /**
     * Stores the snapshot built by getLastQuoteToCache under the same key that prefixes its field
     * names.
     */
    public static void putLastQuoteToCache(String key, DynamicObject purlistObj,
                                           boolean isDynamicObject) {
        Map<String, String> quoteCacheMap = getLastQuoteToCache(key, purlistObj, isDynamicObject);
        getInstance().put(key, quoteCacheMap);
    }

    /**
     * Builds a map of "key|field" to string value for the quote fields, in the format
     * setQuoteByQuoteMap reads back. BigDecimals use toString and quotedate is JSON, so both
     * round-trip.
     */
    public static Map<String, String> getLastQuoteToCache(String key,
                                                          DynamicObject purlistObj, boolean isDynamicObject) {
        Map<String, String> quoteCacheMap = new HashMap<String, String>(16);
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("vieratio").toString(),
            purlistObj.getBigDecimal("vieratio").toString());
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("viediffer").toString(),
            purlistObj.getBigDecimal("viediffer").toString());
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("price").toString(),
            purlistObj.getBigDecimal("price").toString());
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("taxprice").toString(),
            purlistObj.getBigDecimal("taxprice").toString());
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("taxrate").toString(),
            purlistObj.getBigDecimal("taxrate").toString());
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("amount").toString(),
            purlistObj.getBigDecimal("amount").toString());
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("taxamount").toString(),
            purlistObj.getBigDecimal("taxamount").toString());
        quoteCacheMap
            .put(new StringBuilder().append(key).append('|').append("note").toString(),
                purlistObj.getString("note"));
        quoteCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("quotedate").toString(),
            SerializationUtils.toJsonString(purlistObj.getDate("quotedate")));
        // Loaded entities hold tax item and currency as reference objects, so their ids come from
        // "taxitem.id" and "currency.id". Query rows already carry plain id columns under the bare
        // names, and updateRedis passes false for those.
        if (isDynamicObject) {
            quoteCacheMap.put(
                new StringBuilder().append(key).append('|')
                    .append("taxitem").toString(),
                purlistObj.getString("taxitem.id"));
            quoteCacheMap.put(
                new StringBuilder().append(key).append('|')
                    .append("currency").toString(),
                purlistObj.getString("currency.id"));
        } else {
            quoteCacheMap.put(
                new StringBuilder().append(key).append('|')
                    .append("taxitem").toString(),
                purlistObj.getString("taxitem"));
            quoteCacheMap.put(
                new StringBuilder().append(key).append('|')
                    .append("currency").toString(),
                purlistObj.getString("currency"));
        }
        return quoteCacheMap;
    }

    /**
     * Writes rank, optimal supplier and optimal quote under "key|rank", "key|optimalsupplier" and
     * "key|optimalquote", the layout built by getRankResultToCache.
     */
    public static void putRankResultToCache(String key, int rank, String optimalSupplier,
                                            String optimalQuote) {
        Map<String, String> quoteRankCacheMap = getRankResultToCache(key, rank, optimalSupplier,
            optimalQuote);
        getInstance().put(key, quoteRankCacheMap);
    }

    public static Map<String, String> getRankResultToCache(String key, int rank,
                                                           String optimalSupplier, String optimalQuote) {
        Map<String, String> quoteRankCacheMap = new HashMap<String, String>(4);
        quoteRankCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("rank").toString(),
            String.valueOf(rank));
        quoteRankCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("optimalsupplier").toString(),
            optimalSupplier);
        quoteRankCacheMap.put(
            new StringBuilder().append(key).append('|')
                .append("optimalquote").toString(),
            optimalQuote);
        return quoteRankCacheMap;
    }

    /**
     * Sorts quoteData in place and returns the same list. The bill's rankprice and rankamount,
     * when set, replace both the taxed and untaxed field names. Otherwise local-currency price or
     * amount fields are used, chosen by tax type "2" (untaxed) and decision type "2" (amount).
     */
    public static List<DynamicObject> rankQuoteData(PdsVieContext context, List<DynamicObject> quoteData,
                                                    final String vieType, final String taxType, final String decisionType) {
        String rankPriceField = PdsCommonUtils
            .object2String(context.getVieBillObj().getString("rankprice"), "");
        final String locPriceField = StringUtils.isBlank(rankPriceField) ? "locprice" : rankPriceField;
        final String locTaxPriceField = StringUtils.isBlank(rankPriceField) ? "loctaxprice"
            : rankPriceField;
        String rankAmountField = PdsCommonUtils
            .object2String(context.getVieBillObj().getString("rankamount"), "");
        final String locAmountField = StringUtils.isBlank(rankAmountField) ? "locamount"
            : rankAmountField;
        final String locTaxAmountField = StringUtils.isBlank(rankAmountField) ? "loctaxamount"
            : rankAmountField;

        List<DynamicObject> quoteDataList = quoteData;
        Collections.sort(quoteDataList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                if (taxType.equals("2")) {
                    if ("2".equals(decisionType)) {
                        return PdsVieHelper.compareValue(vieType, o1, o2, locAmountField, "quotedate");
                    }
                    return PdsVieHelper.compareValue(vieType, o1, o2, locPriceField, "quotedate");
                }

                if ("2".equals(decisionType)) {
                    return PdsVieHelper.compareValue(vieType, o1, o2, locTaxAmountField, "quotedate");
                }
                return PdsVieHelper.compareValue(vieType, o1, o2, locTaxPriceField, "quotedate");
            }
        });
        return quoteDataList;
    }

    /**
     * Orders by valueField ascending, or descending when vieType is "B". Ties always go to the
     * earlier dateField, whatever the type. Example with type A: 90 before 100. With type B: 100
     * before 90. Two quotes of 90 put the one quoted at 10:00 before the one at 10:05.
     */
    public static int compareValue(String vieType, DynamicObject o1, DynamicObject o2,
                                   String valueField, String dateField) {
        int result = (o1.getBigDecimal(valueField).compareTo(o2.getBigDecimal(valueField)));
        if (vieType.equals("B")) {
            result = -result;
        }
        if (result != 0) {
            return result;
        }
        return o1.getDate(dateField).compareTo(o2.getDate(dateField));
    }

    /**
     * Ranks every purchase line's quotes and stores them in context quote rank, keyed
     * "purlist|supplier". A line's entry "purlist|optimalquote" points to its first-sorted quote.
     * Does nothing when no quote data was loaded.
     */
    public static void rankQuoteData(PdsVieContext context) {
        Map<String, List<DynamicObject>> quoteData = context.getQuoteData();
        if ((quoteData == null) || (quoteData.size() == 0)) {
            return;
        }
        Map<String, Map<String, Object>> quoteRank = new HashMap<String, Map<String, Object>>(8);
        for (Map.Entry<String, List<DynamicObject>> entry : quoteData.entrySet()) {
            List<DynamicObject> quoteList = rankQuoteData(context, entry
                .getValue(), context.getVieBillObj().getString("vietype"), context
                .getVieBillObj().getString("taxtype"), context.getVieBillObj()
                .getString("decisiontype"));
            int rank = 1;
            for (int i = 0; i < quoteList.size(); i++) {
                String supplierId = quoteList.get(i).getString("supplier");
                // Discarded quotes get rank 0 and do not use up a rank number. Example: S1 90, S2
                // 95 discarded, S3 100 under type A gives S1 rank 1, S2 rank 0, S3 rank 2. The
                // optimal quote is the first sorted row even if that row is discarded.
                if (quoteList.get(i).getBoolean("isdiscarded")) {
                    quoteRank.put(entry.getKey() + '|' + supplierId,
                        createRankMap(0, quoteList.get(0), quoteList.get(i)));
                } else {
                    quoteRank.put(entry.getKey() + '|' + supplierId,
                        createRankMap(rank++, quoteList.get(0), quoteList.get(i)));
                }
            }
            quoteRank.put(new StringBuilder().append(entry.getKey()).append('|')
                    .append("optimalquote").toString(),
                createRankMap(0, quoteList.get(0), quoteList.get(0)));
        }
        context.setQuoteRank(quoteRank);
    }

    /**
     * Ranks cached supplier-to-value maps without loading rows. Each purchase line's map is
     * ordered by sortAscend for vietype "A" and sortDescend otherwise. The first entry the ordered
     * map yields becomes the optimal supplier and quote for every supplier on that line.
     */
    public static void rankQuoteDataRedis(PdsVieContext context) {
        Map<String, Map<String, String>> quoteDataMap = context.getQuoteDataMap();
        if ((quoteDataMap == null) || (quoteDataMap.size() == 0)) {
            return;
        }

        String rankCacheKey = getRankCacheKey(context);
        Map<String, String> rankCacheMap = new HashMap<String, String>(8);
        for (Map.Entry<String, Map<String, String>> entry : quoteDataMap.entrySet()) {
            Map<String, String> quoteMap = null;
            if (context.getVieBillObj().getString("vietype").equals("A"))
                quoteMap = PdsCommonUtils.sortAscend(entry.getValue());
            else {
                quoteMap = PdsCommonUtils.sortDescend(entry.getValue());
            }
            int rank = 1;
            String optimalSupplier = null;
            String optimalQuote = null;
            for (Map.Entry<String, String> supplierEntry : quoteMap.entrySet()) {
                if (optimalSupplier == null) {
                    optimalSupplier = supplierEntry.getKey();
                    optimalQuote = supplierEntry.getValue();
                }
                // Keys follow "projectId|entryKey|supplierId". All lines are merged into one map
                // stored under the project's lastRankData key, replacing whatever that key held.
                String key = new StringBuilder().append(String.valueOf(context.getProjectId()))
                    .append('|').append(entry.getKey()).append('|')
                    .append(supplierEntry.getKey()).toString();
                rankCacheMap.putAll(getRankResultToCache(key, rank, optimalSupplier, optimalQuote));
                rank++;
            }
        }
        getInstance().put(rankCacheKey, rankCacheMap);
    }

    /**
     * Duration is passed straight to the autorefresh_cd countdown control, which must exist on the
     * view.
     */
    public static void setAutoRefreshTimes(IFormView view, int times) {
        CountDown autorefreshCD = (CountDown)view.getControl("autorefresh_cd");
        autorefreshCD.setDuration(Integer.valueOf(times));
    }

    /**
     * Reads the whole snapshot map stored under key and applies it to one grid row.
     */
    public static void setQuoteFromCache(IDataModel model, String key, int rowIndex) {
        Map<String, String> quoteCacheMap = getInstance().getAll(key);
        setQuoteByQuoteMap(model, key, rowIndex, quoteCacheMap);
    }

    /**
     * Each field is set only when its "key|field" entry exists, so a partial snapshot leaves other
     * columns as they were. Empty or null maps change nothing.
     */
    public static void setQuoteByQuoteMap(IDataModel model, String key, int rowIndex,
                                          Map<String, String> quoteCacheMap) {
        if ((quoteCacheMap == null) || (quoteCacheMap.size() == 0)) {
            return;
        }

        String vieratio = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("vieratio").toString());
        if (null != vieratio) {
            model.setValue("vieratio", vieratio, rowIndex);
        }
        String viediffer = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("viediffer").toString());

        if (null != viediffer) {
            model.setValue("viediffer", viediffer, rowIndex);
        }
        String price = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("price").toString());
        if (null != price) {
            model.setValue("price", price, rowIndex);
        }
        String taxprice = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("taxprice").toString());
        if (null != taxprice) {
            model.setValue("taxprice", taxprice, rowIndex);
        }
        String taxitem = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("taxitem").toString());
        if (null != taxitem) {
            model.setValue("taxitem", taxitem, rowIndex);
        }
        String taxrate = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("taxrate").toString());
        if (null != taxrate) {
            model.setValue("taxrate", taxrate, rowIndex);
        }
        String amount = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("amount").toString());
        if (null != amount) {
            model.setValue("amount", amount, rowIndex);
        }
        String taxamount = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("taxamount").toString());
        if (null != taxamount) {
            model.setValue("taxamount", taxamount, rowIndex);
        }
        String currency = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("currency").toString());
        if (null != currency) {
            model.setValue("currency", currency, rowIndex);
        }
        String note = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("note").toString());
        if (null != note) {
            model.setValue("note", note, rowIndex);
        }
        String quoteDate = quoteCacheMap.get(new StringBuilder().append(key).append('|')
            .append("quotedate").toString());
        // quotedate was stored as JSON by getLastQuoteToCache and is turned back into a Date
        // before setting.
        if (quoteDate != null)
            model.setValue("quotedate",
                SerializationUtils.fromJsonString(quoteDate, Date.class), rowIndex);
    }

    /**
     * Drives the "countdownap" control from the bill's timing. Outside bidding or paused states
     * the countdown is zeroed and paused. While active, the remaining milliseconds become whole
     * seconds, e.g. 420000 gives 420, and a paused bid keeps the countdown paused.
     */
    public static void setRestOfTime(PdsVieContext context) {
        String bidStatus = context.getBidStatus();
        CountDown countdown = (CountDown)context.getView().getControl("countdownap");
        if ((!bidStatus.equals(SrcVieStatusEnums.BIDDING.getValue()))
            && (!bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue()))) {
            if (countdown != null) {
                countdown.setDuration(Integer.valueOf(0));
                countdown.pause();
            }
        } else {
            long restOfTime = getRestOfTime(context);
            // When time has run out, submit, import, export and attachment are hidden. If the
            // status matches the bidding value it is moved to evaluating in the context, the
            // status label and the bidstatusval field, so the screen shows the bid closed without
            // a reload.
            if (restOfTime <= 0L) {
                context.getView().setVisible(Boolean.valueOf(false),
                    new String[] { "submit", "import", "export", "attachment" });
                if (BidStatusEnum.BIDDING.getVal().equals(bidStatus)) {
                    bidStatus = SrcVieStatusEnums.EVALUATING.getValue();
                    context.setBidStatus(bidStatus);

                    SrcVieStatusEnums vieStatusEnum = SrcVieStatusEnums.getEnums(bidStatus);
                    Label bidStatusLable = (Label)context.getView().getControl("bidstatus");
                    bidStatusLable.setText(
                        MessageFormat.format(ResManager.loadKDString("当前状态：{0}", "PdsVieHelper_0", "scm-pds-common", new Object[0]), new Object[] { vieStatusEnum.getName() }));

                    context.getView().getModel().setValue("bidstatusval", bidStatus);
                }
            } else {
                if (countdown == null) {
                    return;
                }
                countdown.setDuration(Integer.valueOf((int)(restOfTime / 1000L)));
                if (bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue()))
                    countdown.pause();
            }
        }
    }

    /**
     * Shows the computed end time in the "delaytime" label. Does nothing without a view or that
     * label, so it can be called from background contexts.
     */
    public static void setEndTime(PdsVieContext context) {
        if ((null == context.getView())) {
            return;
        }

        Label endDateLable = (Label)context.getView().getControl("delaytime");
        if (null == endDateLable) {
            return;
        }
        Date endTime = getVieEndTime(context);
        endDateLable.setText(DateUtil.date2str(endTime, null));
    }

    /**
     * Reloads the bidding bill so newly added time is used. If the reload finds nothing, the old
     * bill stays in the context. Countdown and end time are refreshed only when a view is
     * attached.
     */
    public static void refreshAfterAddTime(PdsVieContext context) {
        DynamicObject freshVieBillObj = getVieBillObj(context.getProjectId());
        if (null != freshVieBillObj) {
            context.setVieBillObj(freshVieBillObj);
        }
        if (null != context.getView()) {
            setRestOfTime(context);
            setEndTime(context);
        }
    }

    /**
     * Forces tech scheme "1" and copies the refresh and auto-save intervals from system
     * parameters, but only those that are set. Submit type prefers the linked bidding bill's own
     * value, then the parameter, then "1".
     */
    public static void setVieParameter(IFormView view) {
        view.getModel().setValue("vietechscheme", "1");
        Object srcRefreshTimes = ParamUtil.getParamObj("0DUM2+6E41IA", "srcrefreshtimes");
        if (!Objects.isNull(srcRefreshTimes)) {
            view.getModel().setValue("srcrefreshtimes", srcRefreshTimes);
        }

        Object tndRefreshTimes = ParamUtil.getParamObj("0DUM2+6E41IA", "tndrefreshtimes");
        if (!Objects.isNull(tndRefreshTimes)) {
            view.getModel().setValue("tndrefreshtimes", tndRefreshTimes);
        }
        Object autoSaveTimes = ParamUtil.getParamObj("0DUM2+6E41IA", "autosavetimes");
        if (!Objects.isNull(autoSaveTimes)) {
            view.getModel().setValue("autosavetimes", autoSaveTimes);
        }

        String submitType = view.getModel().getDataEntity().getString("viebill.submittype");
        if (!StringUtils.isBlank(submitType))
            view.getModel().setValue("submittype", submitType);
        else
            view.getModel().setValue("submittype", PdsCommonUtils
                .object2String(ParamUtil.getParamObj("0DUM2+6E41IA", "submittype"), "1"));
    }

    /**
     * Publishes each purchase line's newest quotes to the shared cache. Under "projectId|purlist"
     * it merges supplier-to-price entries into any map already cached. Each supplier's full quote
     * snapshot goes under "projectId|purlist|supplierId", so other sessions can rank and display
     * without a query.
     */
    public static void updateRedis(PdsVieContext context) {
        Map<String, List<DynamicObject>> quoteData = context.getQuoteData();
        if ((quoteData == null) || (quoteData.size() == 0)) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : quoteData.entrySet()) {
            String key = String.valueOf(context.getProjectId()) + '|' + entry.getKey();
            Map<String, String> supRankPriceMap = getInstance().getAll(key);
            if (null == supRankPriceMap) {
                supRankPriceMap = new HashMap<String, String>(16);
            }
            for (int i = 0; i < entry.getValue().size(); i++) {
                DynamicObject purlistObj = entry.getValue().get(i);
                String supplierId = purlistObj.getString("supplier");
                // Tax type "2" ranks on untaxed local price and any other value ranks on taxed
                // local price, matching the choice made in rankQuoteData for unit-price decisions.
                if (context.getVieBillObj().getString("taxtype").equals("2"))
                    supRankPriceMap.put(supplierId, purlistObj.getBigDecimal("locprice").toString());
                else {
                    supRankPriceMap.put(supplierId,
                        purlistObj.getBigDecimal("loctaxprice").toString());
                }
                putLastQuoteToCache(
                    key + '|' + supplierId, purlistObj, Boolean.FALSE.booleanValue());
            }
            getInstance().put(key, supRankPriceMap);
        }
    }

    /**
     * Appends "seq_material: price > limit。" when tendency "1" and the price exceeds maxprice, or
     * "<" when tendency "2" and it falls below. A zero maxprice means no limit and adds nothing.
     * Rounding mode 5 is BigDecimal.ROUND_HALF_DOWN at the given precision. The same builder is
     * returned for chaining.
     */
    public static StringBuilder verifyLimitPrice(StringBuilder sb, String taxtype, String tendency,
                                                 DynamicObject purlistObj, BigDecimal locprice, BigDecimal maxprice, int priceprecision) {
        if (maxprice.compareTo(BigDecimal.ZERO) != 0) {
            String symbol = null;
            if (("1".equals(tendency)) && (locprice.compareTo(maxprice) > 0))
                symbol = " > ";
            if (("2".equals(tendency)) && (locprice.compareTo(maxprice) < 0)) {
                symbol = " < ";
            }
            if (null != symbol) {
                sb.append(purlistObj.getString("purlistseq"));
                sb.append("_");
                sb.append(purlistObj.getString("materialnane"));
                sb.append(": ");
                sb.append(locprice.setScale(priceprecision, 5));
                sb.append(symbol);
                sb.append(maxprice.setScale(priceprecision, 5));
                sb.append("。");
            }
        }
        return sb;
    }

    /**
     * Uses the line's purlistseq as the row label and allows a price equal to the previous one.
     */
    public static StringBuilder verifyTendency(StringBuilder sb, String taxtype, String tendency,
                                               DynamicObject purlistObj, BigDecimal hisPrice, BigDecimal price, int priceprecision) {
        return verifyTendency(sb, taxtype, tendency, purlistObj, hisPrice, price, priceprecision,
            purlistObj.getString("purlistseq"));
    }

    /**
     * Allows a price equal to the previous one, with a caller-supplied row label.
     */
    public static StringBuilder verifyTendency(StringBuilder sb, String taxtype, String tendency,
                                               DynamicObject purlistObj, BigDecimal hisPrice, BigDecimal price, int priceprecision,
                                               String seq) {
        return verifyTendency(sb, taxtype, tendency, purlistObj, hisPrice, price, priceprecision,
            seq, true);
    }

    /**
     * Tendency "1" rejects a new price above hisPrice, and any other tendency rejects one below
     * it. With isAllowEqual false an equal price is rejected too. Example: tendency "1", previous
     * 100, new 100 adds nothing when equal is allowed and adds a message when it is not.
     */
    public static StringBuilder verifyTendency(StringBuilder sb, String taxtype, String tendency,
                                               DynamicObject purlistObj,
                                               BigDecimal hisPrice, BigDecimal price, int priceprecision, String seq, boolean isAllowEqual) {
        if ("1".equals(tendency)) {
            if (((isAllowEqual) && (price.compareTo(hisPrice) > 0))
                || ((!isAllowEqual) && (price.compareTo(hisPrice) >= 0))) {
                sb.append(String.format(
                    ResManager.loadKDString("行%1$s %2$s: %3$s >= %4$s%5$s", "PdsVieHelper_20", "scm-pds-common", new Object[0]), new Object[] {
                seq,
                        purlistObj.getString("materialnane"),
                        price.setScale(priceprecision, 5),
                        hisPrice.setScale(priceprecision, 5),
                "。" }));
            }
        } else if (((isAllowEqual) && (price.compareTo(hisPrice) < 0))
            || ((!isAllowEqual) && (price.compareTo(hisPrice) <= 0))) {
            sb.append(String.format(
                ResManager.loadKDString("行%1$s %2$s: %3$s <= %4$s%5$s", "PdsVieHelper_21", "scm-pds-common", new Object[0]), new Object[] {
            seq,
                    purlistObj.getString("materialnane"),
                    price.setScale(priceprecision, 5),
                    hisPrice.setScale(priceprecision, 5),
            "。" }));
        }
        return sb;
    }

    /**
     * Key "lastQuotedData_projectId_turns"; it differs per turns but not per bidding round.
     */
    public static String getLastQuoteCacheKey(PdsVieContext context) {
        StringBuilder projectCacheKey = new StringBuilder();
        projectCacheKey.append("lastQuotedData_");
        projectCacheKey.append(context.getProjectId());
        projectCacheKey.append('_');
        projectCacheKey.append(context.getTurns());
        return projectCacheKey.toString();
    }

    /**
     * Key "lastRankData_projectId", one per project, which rankQuoteDataRedis overwrites whole.
     */
    public static String getRankCacheKey(PdsVieContext context) {
        StringBuilder projectCacheKey = new StringBuilder();
        projectCacheKey.append("lastRankData_");
        projectCacheKey.append(context.getProjectId());
        return projectCacheKey.toString();
    }

    /**
     * Uses decision type "1", so pattern "1" resolves to a unit-price field.
     */
    public static String getVieValueField(String viePattern, String taxType) {
        return getVieValueField(viePattern, taxType, "1");
    }

    public static String getVieValueField(PdsVieContext context) {
        String viePattern = context.getVieBillObj().getString("viepattern");
        String taxType = context.getVieBillObj().getString("taxtype");
        String decisionType = context.getVieBillObj().getString("decisiontype");
        return getVieValueField(viePattern, taxType, decisionType);
    }

    /**
     * Pattern "1" picks price/taxprice, or amount/taxamount under decision "2", by tax type.
     * Pattern "2" bids on vieratio, "3" on viediffer, and any other pattern gives null.
     */
    public static String getVieValueField(String viePattern, String taxType, String decisionType) {
        String valueField = null;
        switch (viePattern) {
            case "1":
                if (taxType.equals("2"))
                    valueField = "2".equals(decisionType) ? "amount" : "price";
                else {
                    valueField = "2".equals(decisionType) ? "taxamount" : "taxprice";
                }
                break;
            case "2":
                valueField = "vieratio";
                break;
            case "3":
                valueField = "viediffer";
                break;
            default:
                valueField = null;
        }

        return valueField;
    }

    /**
     * For the three known patterns, vietype "A" checks against the vieto bound and any other type
     * against viefrom. Unknown patterns give null.
     */
    public static String getVieRegionField(String viePattern, String vieType) {
        String regionField = null;
        switch (viePattern) {
            case "1":
            case "2":
            case "3":
                if (vieType.equals("A"))
                    regionField = "vieto";
                else
                    regionField = "viefrom";
                break;
            default:
                regionField = null;
        }

        return regionField;
    }

    /**
     * Returns localized captions under "viepattern", "viefrom" and "vieto". Patterns "2" and "3"
     * have their own captions. Every other pattern, including unknown ones, falls back to
     * unit-price captions, untaxed when tax type is "2" and taxed otherwise.
     */
    public static Map<String, String> getViePatternTitle(String viePatternType, String taxType) {
        String viePattern = "";
        String viefrom = "";
        String vieto = "";
        if (viePatternType.equals("2")) {
            viePattern = ResManager.loadKDString("按比率%竞价", "PdsVieHelper_3", "scm-pds-common", new Object[0]);
            viefrom = ResManager.loadKDString("比率从(>)", "PdsVieHelper_4", "scm-pds-common", new Object[0]);
            vieto = ResManager.loadKDString("比率至(<)", "PdsVieHelper_5", "scm-pds-common", new Object[0]);
        } else if (viePatternType.equals("3")) {
            viePattern = ResManager.loadKDString("按价差竞价", "PdsVieHelper_6", "scm-pds-common", new Object[0]);
            viefrom = ResManager.loadKDString("价差从(>)", "PdsVieHelper_7", "scm-pds-common", new Object[0]);
            vieto = ResManager.loadKDString("价差至(<)", "PdsVieHelper_8", "scm-pds-common", new Object[0]);
        } else {
            viePattern = ResManager.loadKDString("按单价竞价", "PdsVieHelper_9", "scm-pds-common", new Object[0]);
            if (taxType.equals("2")) {
                viefrom = ResManager.loadKDString("未税单价从(>)", "PdsVieHelper_10", "scm-pds-common", new Object[0]);
                vieto = ResManager.loadKDString("未税单价至(<)", "PdsVieHelper_11", "scm-pds-common", new Object[0]);
            } else {
                viefrom = ResManager.loadKDString("含税单价从(>)", "PdsVieHelper_12", "scm-pds-common", new Object[0]);
                vieto = ResManager.loadKDString("含税单价至(<)", "PdsVieHelper_13", "scm-pds-common", new Object[0]);
            }
        }
        Map<String, String> vieTitleMap = new HashMap<String, String>(4);
        vieTitleMap.put("viepattern", viePattern);
        vieTitleMap.put("viefrom", viefrom);
        vieTitleMap.put("vieto", vieto);
        return vieTitleMap;
    }

    /**
     * Copies the bidcount of this supplier's newest detail row for the project into the form. When
     * the flow's isbidcountbyturns parameter is on, only the current bidding round counts. The
     * form value is left unchanged when no row exists.
     */
    public static void setBidCount(PdsVieContext context) {
        QFilter qfilter = new QFilter("project", "=", context.getProjectId()).and("supplier",
            "=", Long.valueOf(context.getSupplierId()));
        long sourceFlowId = SrmCommonUtil
            .getPkValue(context.getVieBillObj().getDynamicObject("srctype"));
        boolean isBidCountByTurns =ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
            "pds_flowconfig", sourceFlowId, "isbidcountbyturns", true, SrmCommonUtil
                .getPkValue(context.getVieBillObj())));
        if (isBidCountByTurns) {
            qfilter.and("vieturns", "=", context.getVieturns());
        }
        DynamicObjectCollection lastQuotes = QueryServiceHelper.query("src_vie_detailf7", "bidcount",
            qfilter.toArray(), "quotedate desc", 1);
        if ((lastQuotes != null) && (lastQuotes.size() > 0))
            context.getView().getModel().setValue("bidcount",
                Integer.valueOf(lastQuotes.get(0).getInt("bidcount")));
    }

    /**
     * A bill bidcount of 0 shows the unlimited caption. Otherwise hasBidCount is fixed at 0, so
     * the label shows the configured count itself, never below 0.
     */
    public static void setRestofBidCount(PdsVieContext context) {
        Label restofbidcount = (Label)context.getView().getControl("restofbidcount");
        int bidCount = context.getVieBillObj().getInt("bidcount");
        if (bidCount == 0) {
            restofbidcount
                .setText(ResManager.loadKDString("不限制", "PdsVieHelper_14", "scm-pds-common", new Object[0]));
            return;
        }
        int hasBidCount = 0;
        int restBidcount = Math.max(bidCount - hasBidCount, 0);
        restofbidcount.setText(MessageFormat.format(ResManager.loadKDString("{0}次", "PdsVieHelper_15", "scm-pds-common", new Object[0]),
            new Object[] { Integer.valueOf(restBidcount) }));
    }

    /**
     * Row i of the entry gets the bill's bidcount minus the count already used for its supplier
     * and line, floored at 0. Keys "supplierId_purlistId" match getHasBidCountMapByPurlist.
     * Example: limit 5, used 3 gives 2, and used 7 gives 0.
     */
    public static void setRestBidCountByPurlist(PdsVieContext context, Map<String, Integer> hasBidCountMap) {
        AbstractFormDataModel model = (AbstractFormDataModel)context.getView().getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        int rowIndex = 0;
        for (DynamicObject row : rows) {
            String key = row.getString("supplier.id") + '_' + row.getString("purlist.id");
            int hasBidCount = null == hasBidCountMap.get(key) ? 0
                : hasBidCountMap.get(key).intValue();
            int restBidCount = context.getVieBillObj().getInt("bidcount") - hasBidCount;
            model.setValue("restofbidcount2", Integer.valueOf(restBidCount > 0 ? restBidCount : 0),
                rowIndex);
            rowIndex++;
        }
    }

    /**
     * Turns equal to the first negotiation value read from the bid-opening supplier list by bill
     * id. Other turns read the quote bills for that turns value. Returns null, not an empty set,
     * when no rows exist.
     */
    public static Set<Long> getAllVieSupplierIdSet(long projectId, String turns) {
        DynamicObjectCollection rows = null;
        if (QuoteTurnsEnums.NEGOTIATE00.getValue().equals(turns)) {
            QFilter qfilters = new QFilter("billid", "=", Long.valueOf(projectId));
            rows = QueryServiceHelper.query("src_bidopensupplier", "suppliertype,supplier.id",
                qfilters.toArray());
        } else {
            QFilter qfilters = new QFilter("project", "=", Long.valueOf(projectId));
            qfilters.and("turns", "=", turns);
            rows = QueryServiceHelper.query("tnd_quotebill", "suppliertype,supplier.id",
                qfilters.toArray());
        }
        if ((null == rows) || (rows.size() == 0)) {
            return null;
        }
        return (Set)rows.stream().map(e -> Long.valueOf(e.getLong("supplier.id")))
            .collect(Collectors.toSet());
    }

    /**
     * Base of the per-round supplier keys: "projectId_turns_vieturns".
     */
    private static String getSupplierVieKey(PdsVieContext context) {
        return String.valueOf(context.getProjectId()) + '_' + context.getTurns() + '_'
            + context.getVieturns();
    }

    public static String getSupplierVieOnlineKey(PdsVieContext context) {
        StringBuilder statusKey = new StringBuilder();
        statusKey.append(getSupplierVieKey(context));
        statusKey.append('_');
        statusKey.append("isonline");
        return statusKey.toString();
    }

    /**
     * Keeps, per supplier, a "count_status" string under the round's isonline key. Status "0"
     * decrements and writes "0" once the count hits zero. Other statuses increment and record the
     * latest status. Example: absent, "A" gives "1_A"; "B" gives "2_B"; "0" gives "1_B"; "0" again
     * gives "0". The synchronized modifier only serializes callers within one process.
     */
    public synchronized static void setSupplierOnlineStatus(PdsVieContext context, String status, boolean isRefresh) {
        String supplierId = String.valueOf(context.getSupplierId());
        String statusKey = getSupplierVieOnlineKey(context);

        Map<String, String> supplierMap = getAllSupplierOnlinetatusMap(statusKey);
        String newStatus = supplierMap.get(supplierId);

        if ("0".equals(status)) {
            if ((null == supplierMap) || (supplierMap.size() == 0)
                || (null == newStatus)) {
                return;
            }
            if ("0".equals(newStatus)) {
                return;
            }
            String[] newStatusArray = newStatus.split("\\_");
            if (newStatusArray.length <= 1) {
                newStatus = "0";
            } else {
                int count = Integer.parseInt(newStatusArray[0]) - 1;
                if (count <= 0)
                    newStatus = "0";
                else
                    newStatus = String.valueOf(count) + '_' + newStatusArray[1];
            }
        } else if ((null != newStatus) && (!"0".equals(newStatus))) {
            // A refresh from a supplier already online does not add another session.
            if (isRefresh) {
                return;
            }
            String[] newStatusArray = newStatus.split("\\_");
            // A value without a count part is treated as one earlier session being replaced, so it
            // becomes "1_status".
            if (newStatusArray.length <= 1) {
                newStatus = "1_" + status;
            } else {
                int count = Integer.parseInt(newStatusArray[0]) + 1;
                newStatus = String.valueOf(count) + '_' + status;
            }
        } else {
            newStatus = "1_" + status;
        }
        supplierMap.put(supplierId, newStatus);
        getInstance().put(statusKey, supplierMap);
    }

    /**
     * Returns {count, status}. An absent entry or "0" gives {"0", ""}, "2_B" gives {"2", "B"}, and
     * a bare "B" gives {"1", "B"}. Callers treat count "0" as offline.
     */
    public static String[] getSupplierOnlineStatus(PdsVieContext context) {
        String statusKey = getSupplierVieOnlineKey(context);

        String[] results = new String[2];
        results[0] = "0";
        results[1] = "";

        Map<String, String> supplierMap = getAllSupplierOnlinetatusMap(statusKey);
        String status = supplierMap.get(String.valueOf(context.getSupplierId()));
        if ((null == status) || ("0".equals(status)))
            return results;
        String[] statusArray = status.split("\\_");
        if (statusArray.length > 1) {
            results[0] = statusArray[0];
            results[1] = statusArray[1];
            return results;
        }
        results[0] = "1";
        results[1] = statusArray[0];
        return results;
    }

    /**
     * An absent cache entry becomes a new empty map, which setSupplierOnlineStatus fills and
     * writes back.
     */
    public static Map<String, String> getAllSupplierOnlinetatusMap(String statusKey) {
        Map<String, String> supplierMap = getInstance().getAll(statusKey);
        if (null == supplierMap) {
            supplierMap = new HashMap<String, String>(16);
        }
        return supplierMap;
    }

    public static String getSupplierVieMessageKey(PdsVieContext context) {
        StringBuilder statusKey = new StringBuilder();
        statusKey.append(getSupplierVieKey(context));
        statusKey.append('_');
        statusKey.append("message");
        return statusKey.toString();
    }

    /**
     * Records the same business log id for every given supplier under the round's message key,
     * keeping entries for other suppliers already stored. Null or empty ids change nothing.
     */
    public static void setAllSupplierVieMessage(PdsVieContext context, Set<Long> supplierIds,
                                                long bizLogId) {
        if ((null == supplierIds) || (supplierIds.size() == 0))
            return;
        String messageKey = getSupplierVieMessageKey(context);
        Map<String, String> messageMap = getInstance().getAll(messageKey);
        if (null == messageMap) {
            messageMap = new HashMap<String, String>(16);
        }
        for (Long supplierIdValue : supplierIds) {
            long supplierId = supplierIdValue.longValue();
            messageMap.put(String.valueOf(supplierId), String.valueOf(bizLogId));
        }
        getInstance().put(messageKey, messageMap);
    }

    /**
     * Reads a supplier's pending log id and resets it to "0", so each notification is delivered
     * once. A later call returns "0". It returns null when the map is absent, or when this
     * supplier has no entry.
     */
    public synchronized static Object getSupplierVieMessage(PdsVieContext context, long supplierId) {
        String messageKey = getSupplierVieMessageKey(context);
        Map<String, String> messageMap = getInstance().getAll(messageKey);
        if ((null == messageMap) || (messageMap.size() == 0)) {
            return null;
        }
        Object bizLogId = messageMap.get(String.valueOf(supplierId));
        messageMap.put(String.valueOf(supplierId), "0");
        getInstance().put(messageKey, messageMap);
        return bizLogId;
    }

    /**
     * The order string puts " desc" after bidcount only, so within each supplier and project the
     * highest bidcount comes first. The first value of each "supplierId_projectId" group is
     * therefore the largest count used.
     */
    public static Map<String, Integer> getHasBidCountMapByProject(PdsVieContext context) {
        String selectFields = "supplier.id,purlist.project.id,bidcount";
        String orderBy = new StringBuilder().append(selectFields).append(' ').append("desc")
            .toString();
        DynamicObjectCollection rows = getHasBidCountRows(context, selectFields, orderBy);
        if (rows.size() == 0) {
            return Collections.emptyMap();
        }
        return (Map)rows.stream()
            .collect(Collectors.groupingBy(
                e -> e.getString("supplier.id") + '_' + e.getString("purlist.project.id"),
                Collectors.collectingAndThen(Collectors.toList(),
                    value -> Integer.valueOf(value.get(0).getInt("bidcount")))));
    }

    /**
     * Same rule as the project version, grouped by "supplierId_packageId".
     */
    public static Map<String, Integer> getHasBidCountMapByPackage(PdsVieContext context) {
        String selectFields = "supplier.id,purlist.package.id,bidcount";
        String orderBy = new StringBuilder().append(selectFields).append(' ').append("desc")
            .toString();
        DynamicObjectCollection rows = getHasBidCountRows(context, selectFields, orderBy);
        if (rows.size() == 0) {
            return Collections.emptyMap();
        }
        return (Map)rows.stream()
            .collect(Collectors.groupingBy(
                e -> e.getString("supplier.id") + '_' + e.getString("purlist.package.id"),
                Collectors.collectingAndThen(Collectors.toList(),
                    value -> Integer.valueOf(value.get(0).getInt("bidcount")))));
    }

    /**
     * Same rule grouped by "supplierId_purlistId", the key setRestBidCountByPurlist looks up.
     */
    public static Map<String, Integer> getHasBidCountMapByPurlist(PdsVieContext context) {
        String selectFields = "supplier.id,purlist.id,bidcount";
        String orderBy = new StringBuilder().append(selectFields).append(' ').append("desc")
            .toString();
        DynamicObjectCollection rows = getHasBidCountRows(context, selectFields, orderBy);
        if (rows.size() == 0) {
            return Collections.emptyMap();
        }
        return (Map)rows.stream()
            .collect(Collectors.groupingBy(
                e -> e.getString("supplier.id") + '_' + e.getString("purlist.id"),
                Collectors.collectingAndThen(Collectors.toList(),
                    value -> Integer.valueOf(value.get(0).getInt("bidcount")))));
    }

    public static DynamicObjectCollection getHasBidCountRows(PdsVieContext context,
                                                             String selectFields, String orderBy) {
        QFilter qfilter = getHasBidCountQFilter(context);
        return QueryServiceHelper.query("src_vie_detailf7", selectFields, qfilter.toArray(),
            orderBy);
    }

    /**
     * A supplier id of 0 or below means all suppliers of the project. When bid counts run per
     * round, only the current bidding round is counted.
     */
    public static QFilter getHasBidCountQFilter(PdsVieContext context) {
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        if (context.getSupplierId() > 0L) {
            qfilter.and("supplier", "=", Long.valueOf(context.getSupplierId()));
        }
        if (context.isBidCountByTurns()) {
            qfilter.and("vieturns", "=", context.getVieturns());
        }
        return qfilter;
    }

    /**
     * Stores a per-round commit flag under "projectId_turns_vieturns_commit". isSupplierCommitData
     * treats any value but "0" as committed.
     */
    public synchronized static void setSupplierCommitData(PdsVieContext context, String status) {
        StringBuilder sb = new StringBuilder();
        sb.append(getSupplierVieKey(context));
        sb.append('_');
        sb.append("commit");
        String commitKey = sb.toString();
        getInstance().put(commitKey, status);
    }

    public static boolean isSupplierCommitData(PdsVieContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append(getSupplierVieKey(context));
        sb.append('_');
        sb.append("commit");
        String commitKey = sb.toString();
        String status = (String)getInstance().get(commitKey);
        if ((null != status) && (!"0".equals(status))) {
            return Boolean.TRUE.booleanValue();
        }
        return Boolean.FALSE.booleanValue();
    }

    /**
     * Returns the ceiling column id and its localized caption. Decision "2" uses amount ceilings
     * and anything else uses unit-price ceilings, untaxed when tax type is "2" and taxed
     * otherwise.
     */
    public static Map<String, String> getMaxPriceField(String decisionType, String taxType) {
        Map<String, String> maxPriceFieldMap = new HashMap<String, String>(2);
        if ("2".equals(decisionType)) {
            if (taxType.equals("2")) {
                maxPriceFieldMap.put("fieldid", "maxamount");
                maxPriceFieldMap.put("fieldname", ResManager.loadKDString("未税起标金额", "PdsVieHelper_16", "scm-pds-common", new Object[0]));
            } else {
                maxPriceFieldMap.put("fieldid", "maxtaxamount");
                maxPriceFieldMap.put("fieldname", ResManager.loadKDString("含税起标金额", "PdsVieHelper_17", "scm-pds-common", new Object[0]));
            }
        } else if (taxType.equals("2")) {
            maxPriceFieldMap.put("fieldid", "maxprice");
            maxPriceFieldMap.put("fieldname", ResManager.loadKDString("未税起标单价", "PdsVieHelper_18", "scm-pds-common", new Object[0]));
        } else {
            maxPriceFieldMap.put("fieldid", "maxtaxprice");
            maxPriceFieldMap.put("fieldname", ResManager.loadKDString("含税起标单价", "PdsVieHelper_19", "scm-pds-common", new Object[0]));
        }

        return maxPriceFieldMap;
    }

    /**
     * Runs every registered sum-and-rank handler in the order the factory returns them, all
     * sharing the same context, so later handlers see earlier results.
     */
    public static void calcSumAmountAndRank(PdsVieContext context) {
        List<IPdsVieProcess> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle(PdsVieSumAndRankHandler.class.getSimpleName(),
                PdsVieSumAndRankHandler.class.getName());
        for (IPdsVieProcess handler : handlers)
            handler.process(context);
    }

    /**
     * Null while paused. Otherwise the time of the last restart when there is one, else the
     * opening time.
     */
    public static Date getVieBeginTime(PdsVieContext context) {
        String bidStatus = context.getVieBillObj().getString("bidstatus");
        Date beginTime = context.getVieBillObj().getDate("opendate");
        Date pauseStartTime = context.getVieBillObj().getDate("pausestarttime");
        if (SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus))
            beginTime = null;
        else if (null != pauseStartTime) {
            beginTime = pauseStartTime;
        }
        return beginTime;
    }

    /**
     * Active states (examined, bidding, paused) use the remaining time from getRemainTimes.
     * Finished states use enddate minus the last start, e.g. 10:00 to 10:15 gives 900000 ms. They
     * fall back to the remaining time when either date is missing or the end is not after the
     * start.
     */
    public static long getVieTimes(PdsVieContext context) {
        String bidStatus = context.getVieBillObj().getString("bidstatus");
        long vieTimes = 0L;
        if ((SrcVieStatusEnums.BEENEXAMINED.getValue().equals(bidStatus))
            || (SrcVieStatusEnums.BIDDING.getValue().equals(bidStatus))
            || (SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus))) {
            vieTimes = getRemainTimes(context);
        } else {
            Date endTime = context.getVieBillObj().getDate("enddate");
            Date beginTime = null != context.getVieBillObj().getDate("pausestarttime")
                ? context.getVieBillObj().getDate("pausestarttime")
                : context.getVieBillObj().getDate("opendate");
            if ((null != endTime) && (null != beginTime) && (endTime.after(beginTime))) {
                vieTimes = endTime.getTime() - beginTime.getTime();
            } else {
                vieTimes = getRemainTimes(context);
            }
        }
        return vieTimes;
    }

    /**
     * Paused bids have no end time (null). Examined or bidding bids, and bills without an enddate,
     * get the last start plus the remaining milliseconds, converted to an int offset. Other states
     * keep the stored enddate.
     */
    public static Date getVieEndTime(PdsVieContext context) {
        String bidStatus = context.getVieBillObj().getString("bidstatus");
        Date beginTime = null != context.getVieBillObj().getDate("pausestarttime")
            ? context.getVieBillObj().getDate("pausestarttime")
            : context.getVieBillObj().getDate("opendate");
        Date endTime = context.getVieBillObj().getDate("enddate");
        if (SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus))
            endTime = null;
        else if ((SrcVieStatusEnums.BEENEXAMINED.getValue().equals(bidStatus))
            || (SrcVieStatusEnums.BIDDING.getValue().equals(bidStatus))
            || (null == endTime)) {
            long remainTimes = getRemainTimes(context);
            endTime = SrcDateUtils.addDateByMilliSeconds(beginTime,
                PdsCommonUtils.object2Integer(Long.valueOf(remainTimes)));
        }
        return endTime;
    }
}
