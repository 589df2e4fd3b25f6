package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;

/**
 * 动态分录数据构建工具类
 * <p>
 * 提供动态分录管理能力，包括：
 * <ul>
 *   <li>动态EntryAp 构建（行维度字段 + 列维度字段）</li>
 *   <li>动态属性注册（MainEntityType 扩展）</li>
 *   <li>字段控件按需创建（FieldEdit 工厂）</li>
 * </ul>
 * </p>
 * <p>
 * 使用方式：
 * <pre>
 * PdsEntryGridBuilder builder = new PdsEntryGridBuilder(fullConfig);
 * // 仅初始化内部状态，供数据加载组件使用
 * builder.initForDataLoading();
 * // 设置查询过滤条件
 * builder.setQFilters(qFilters);
 * // 故障恢复种子数据(可选)
 * builder.setSeedQueryDataList(savedList);
 *
 * // 框架事件转发
 * &#64;Override public void loadCustomControlMetas(LoadCustomControlMetasArgs e) { builder.loadCustomControlMetas(e); }
 * &#64;Override public void getEntityType(GetEntityTypeEventArgs e) { builder.getEntityType(e); }
 * &#64;Override public void beforeBindData(EventObject e) { builder.beforeBindData(this.getView()); }
 * &#64;Override public void onGetControl(OnGetControlArgs e) { builder.onGetControl(e, this.getView(), this.getModel()); }
 * </pre>
 * </p>
 */
public class PdsEntryGridBuilder
{

    /** 分录实体 Key */
    public static final String KEY_ENTRYENTITY = "entryentity";

    // ==================== 核心字段 ====================

    /** 全量展开配置 */
    private final PdsSpreadFullConfig fullConfig;

    /** 源数据集合(用于列维度值解析) */
    private final List<DynamicObject> sourceObjs;

    /** 动态字段列表 key 列表（运行时填充） */
    private final List<String> dynamicFieldKeys = new ArrayList<>();

    /** 动态字段列表 key → FieldMapping 映射表 */
    private final Map<String, PdsSpreadFullConfig.FieldMapping> fieldKeyMappingMap = new HashMap<>();

    /** 行维度字段 key 集合 */
    private final Set<String> rowDimFieldKeys = new HashSet<>();

    /** 列维度值映射缓存 */
    private LinkedHashMap<String, String> colDimValues;

    /** 列细分维度值映射缓存 */
    private LinkedHashMap<String, String> colDetailValues;

    /** 查询结果缓存 */
    private List<Map<String, Object>> cachedQueryDataList;

    /** 外部种子查询数据(故障恢复场景可手动设置) */
    private List<Map<String, Object>> seedQueryDataList;

    /** 查询过滤条件 */
    private QFilter[] qFilters;

    /** 矩阵列 → 源数据索引映射 */
    private int[] matrixToSourceIndexArray;

    /** 矩阵列维度大小 */
    private int matrixColDimSize;

    /** 预加载的精度设置（从源单据数据计算，为 null 则使用默认值） */
    private int[] resolvedPrecision;

    /**
     * 构造器
     *
     * @param fullConfig 全量展开配置（可为null）
     */
    public PdsEntryGridBuilder(PdsSpreadFullConfig fullConfig)
    {
        this(fullConfig, null);
    }

    /**
     * 构造器
     *
     * @param fullConfig   全量展开配置（可为null）
     * @param sourceObjs   源数据集合（可为null，用于从数据中解析列维度值）
     */
    public PdsEntryGridBuilder(PdsSpreadFullConfig fullConfig, List<DynamicObject> sourceObjs)
    {
        this.fullConfig = fullConfig;
        this.sourceObjs = sourceObjs;
    }

    /**
     * 获取全量展开配置
     *
     * @return 全量展开配置
     */
    public PdsSpreadFullConfig getFullConfig()
    {
        return fullConfig;
    }

    /**
     * 获取源数据集合
     *
     * @return 源数据集合
     */
    public List<DynamicObject> getSourceObjs()
    {
        return sourceObjs;
    }

    // ==================== 外部状态设置 ====================

    /**
     * 设置查询过滤条件
     *
     * @param qFilters 查询过滤条件
     */
    public void setQFilters(QFilter[] qFilters)
    {
        this.qFilters = qFilters;
    }

    /**
     * 设置矩阵列索引映射
     *
     * @param matrixToSourceIndexArray 矩阵列 → 源数据索引映射
     * @param matrixColDimSize         矩阵列维度大小
     */
    public void setMatrixToSourceIndexArray(int[] matrixToSourceIndexArray, int matrixColDimSize)
    {
        this.matrixToSourceIndexArray = matrixToSourceIndexArray;
        this.matrixColDimSize = matrixColDimSize;
    }

    /**
     * 获取矩阵列索引映射
     *
     * @return 矩阵列 → 源数据索引映射
     */
    public int[] getMatrixToSourceIndexArray()
    {
        return matrixToSourceIndexArray;
    }

    /**
     * 获取矩阵列维度大小
     *
     * @return 矩阵列维度大小
     */
    public int getMatrixColDimSize()
    {
        return matrixColDimSize;
    }

    /**
     * 设置外部种子查询数据（故障恢复场景）
     * <p>非空时同时作为查询结果缓存，列维度值解析将使用该数据</p>
     *
     * @param queryDataList 外部查询数据列表
     */
    public void setSeedQueryDataList(List<Map<String, Object>> queryDataList)
    {
        this.seedQueryDataList = queryDataList;
        // A null or empty list still replaces seedQueryDataList, but leaves cachedQueryDataList
        // unchanged.
        if (queryDataList != null && !queryDataList.isEmpty())
        {
            this.cachedQueryDataList = queryDataList;
        }
    }

    /**
     * 获取列维度值映射缓存
     *
     * @return 列维度值映射(key=维度值编码, value=显示名称), 未解析时为null
     */
    public LinkedHashMap<String, String> getColDimValues()
    {
        return colDimValues;
    }

    /**
     * 获取列细分维度值映射缓存
     *
     * @return 列细分维度值映射(key=维度值编码, value=显示名称), 未解析时为null
     */
    public LinkedHashMap<String, String> getColDetailValues()
    {
        return colDetailValues;
    }

    /** 预览模式标记 */
    private boolean previewMode = false;

    /**
     * Non-null maps are used as given and skip fallback resolution. A null map leaves that level
     * to placeholders or fallback. An empty column map gives ungrouped value columns.
     */
    public void setPreresolvedDimValues(LinkedHashMap<String, String> dimValues,
                                        LinkedHashMap<String, String> detailValues)
    {
        this.colDimValues = dimValues;
        this.colDetailValues = detailValues;
    }

    /**
     * Only has an effect while colDimValues or colDetailValues is null. In that case placeholder
     * values are generated instead of resolving from data.
     */
    public void setPreviewMode(boolean previewMode)
    {
        this.previewMode = previewMode;
    }

    // ==================== 初始化 ====================

    /**
     * 数据加载预初始化
     * <p>
     * 构建动态EntryAp并填充 dynamicFieldKeys / fieldKeyMappingMap，
     * 为数据加载组件提供所需状态。
     * 不注册控件（由框架事件回调负责）。
     * </p>
     */
    public void initForDataLoading()
    {
        // Afterwards dynamicFieldKeys, fieldKeyMappingMap and the cached dimension values are
        // filled. No control is added and no entity type is changed.
        createDynamicEntryAp();
    }

    /**
     * 获取动态字段列表key列表
     *
     * @return 动态字段 key 列表
     */
    public List<String> getDynamicFieldKeys()
    {
        // Returns the builder's own list, so holders see it cleared and refilled on every rebuild.
        return dynamicFieldKeys;
    }

    /**
     * 判断指定字段是否为行维度字段
     *
     * @param fieldKey 字段 key
     * @return 是否为行维度字段
     */
    public boolean isRowDimField(String fieldKey)
    {
        return rowDimFieldKeys.contains(fieldKey);
    }

    /**
     * 获取字段key到FieldMapping的映射表
     *
     * @return 字段key到FieldMapping的映射
     */
    public Map<String, PdsSpreadFullConfig.FieldMapping> getFieldKeyMappingMap()
    {
        // Same as the key list: the live table, cleared and refilled on every rebuild.
        return fieldKeyMappingMap;
    }

    // ==================== 框架事件回调（子类在对应方法中一行调用） ====================

    /**
     * 设置自定义控件元数据（插入动态分录控件）
     * <p>子类在 loadCustomControlMetas 方法中调用。</p>
     *
     * <pre>
     * &#64;Override
     * public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
     *     super.loadCustomControlMetas(e);
     *     builder.loadCustomControlMetas(e);
     * }
     * </pre>
     *
     * @param e 自定义控件元数据加载事件参数
     */
    @SuppressWarnings("unchecked")
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e)
    {
        // Rebuilds the EntryAp so the columns and the key tables match the current config and
        // dimension values.
        EntryAp entryAp = createDynamicEntryAp();

        // 基于动态EntryAp生成控件配置Map
        Map<String, Object> fullControl = entryAp.createControl();

        // 从完整EntryAp配置中提取columns（包含分组列结构）
        Object columns = fullControl.get("columns");

        // 为组合控件字段补充列属性
        patchColumnsForCombo(columns);

        // Only id and columns are handed over. The columns keep their group nesting after
        // patchColumnsForCombo has added the combo properties.
        Map<String, Object> mapEntry = new HashMap<>(4);
        mapEntry.put("id", KEY_ENTRYENTITY);
        mapEntry.put("columns", columns);
        e.getItems().add(mapEntry);
    }

    /**
     * 为 columns 中的组合控件字段设置附加属性（委托给 {@link PdsEntryGridComboHelper}）
     *
     * @param columns 完整的columns配置（包含分组结构）
     */
    private void patchColumnsForCombo(Object columns)
    {
        PdsEntryGridComboHelper.patchColumnsForCombo(columns, fieldKeyMappingMap);
    }

    /**
     * 获取实体类型（注册动态属性到 MainEntityType）
     * <p>子类在 getEntityType 方法中调用。</p>
     *
     * <pre>
     * &#64;Override
     * public void getEntityType(GetEntityTypeEventArgs e) {
     *     super.getEntityType(e);
     *     builder.getEntityType(e);
     * }
     * </pre>
     *
     * @param e 获取实体类型事件参数
     */
    public void getEntityType(GetEntityTypeEventArgs e)
    {
        // Works on a clone, so the original type is left as it was. Properties come from the
        // current dynamicFieldKeys, which this method does not rebuild. A call that builds the
        // EntryAp (initForDataLoading or loadCustomControlMetas) must run first, or nothing is
        // registered.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try
        {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp)
        {
            throw new KDException(exp, new ErrorCode("PdsEntryGridBuilder", exp.getMessage()));
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 数据绑定前设置字段控件到分录Grid
     * <p>子类在 beforeBindData 方法中调用。</p>
     *
     * <pre>
     * &#64;Override
     * public void beforeBindData(EventObject e) {
     *     super.beforeBindData(e);
     *     builder.beforeBindData(this.getView());
     * }
     * </pre>
     *
     * @param view 表单视图
     */
    public void beforeBindData(IFormView view)
    {
        // 重建EntryAp以恢复dynamicFieldKeys和fieldKeyMappingMap（支持故障恢复场景）
        // 重复调用会清空并重建映射表，保证幂等性
        createDynamicEntryAp();

        // The view must contain an EntryGrid under KEY_ENTRYENTITY, otherwise this cast fails.
        EntryGrid entryGrid = (EntryGrid) view.getControl(KEY_ENTRYENTITY);
        List items = entryGrid.getItems();

        // 将动态生成的字段控件设置到Grid的itemList中
        // 防重复机制：先收集已存在的字段key，避免重复add导致列重复显示
        Set<String> existingKeys = new HashSet<>();
        // existingKeys is taken once, before anything is added, and only FieldEdit items count.
        for (Object itemObj : items)
        {
            if (itemObj instanceof FieldEdit)
            {
                existingKeys.add(((FieldEdit) itemObj).getKey());
            }
        }

        for (String fieldKey : dynamicFieldKeys)
        {
            // Skips keys already on the grid from an earlier bind, since adding them again would
            // show the column twice. Also skips _id companion keys, which have no control of their
            // own.
            if (existingKeys.contains(fieldKey)
                    || fieldKey.endsWith("_id"))
            {
                continue;
            }
            FieldEdit fieldEdit = createFieldEdit(fieldKey, view, view.getModel());
            items.add(fieldEdit);
        }
    }

    /**
     * 控件创建事件处理
     * <p>
     * 子类在 onGetControl 方法中调用，返回true表示已处理。
     * 对映射表中的动态字段创建对应的FieldEdit控件。
     * </p>
     *
     * <pre>
     * &#64;Override
     * public void onGetControl(OnGetControlArgs e) {
     *     super.onGetControl(e);
     *     builder.onGetControl(e, this.getView(), this.getModel());
     * }
     * </pre>
     *
     * @param e     控件创建事件参数
     * @param view  表单视图
     * @param model 数据模型
     * @return true表示已处理，false表示未处理
     */
    public boolean onGetControl(OnGetControlArgs e, IFormView view, IDataModel model)
    {
        String key = e.getKey();
        // Returns false for keys not built here and for _id companions, leaving them to the
        // caller's default control handling.
        if (!dynamicFieldKeys.contains(key))
        {
            return false;
        }
        // _id 模型字段跳过
        if (key.endsWith("_id"))
            return false;

        FieldEdit fe = createFieldEdit(key, view, model);
        e.setControl(fe);
        return true;
    }

    // ==================== 字段控件创建工厂 ====================

    /**
     * 创建字段编辑控件（委托给 {@link PdsEntryGridFieldFactory}）
     *
     * @param fieldKey 动态字段key
     * @param view     表单视图
     * @param model    数据模型
     * @return 字段编辑控件
     */
    private FieldEdit createFieldEdit(String fieldKey, IFormView view, IDataModel model)
    {
        return PdsEntryGridFieldFactory.createFieldEdit(fieldKey, view, model, fieldKeyMappingMap);
    }

    /**
     * 解析组合控件的映射 Map（委托给 {@link PdsEntryGridComboHelper}）
     *
     * @param fm 字段映射
     * @return 编码 → 名称的映射 Map
     */
    public static Map<String, String> parseComboMapping(PdsSpreadFullConfig.FieldMapping fm)
    {
        return PdsEntryGridComboHelper.parseComboMapping(fm);
    }

    /**
     * 根据显示值反向查找编码（委托给 {@link PdsEntryGridComboHelper}）
     *
     * @param displayValue 显示值（名称）
     * @param fm           字段映射
     * @return 对应的编码
     */
    public static String reverseComboCode(String displayValue, PdsSpreadFullConfig.FieldMapping fm)
    {
        return PdsEntryGridComboHelper.reverseComboCode(displayValue, fm);
    }

    // ==================== 私有：动态EntryAp构建 ====================

    /**
     * 创建动态EntryAp（每次调用均清空并重建字段映射）
     * <p>按以下顺序动态构建分录Ap：</p>
     * <ol>
     *   <li>行维度字段（配置了headerGroup时按分组包裹，否则平铺）</li>
     *   <li>值维度字段 — 每个列维度值创建一个分组，存在细分维度值时再按细分值展开</li>
     *   <li>查询字段 — 仅注册到映射表，不加入布局</li>
     * </ol>
     *
     * @return 组装完成的分录界面对象
     */
    private EntryAp createDynamicEntryAp()
    {
        // previewMode下保留预解析的值，避免被clear()清除
        LinkedHashMap<String, String> savedDimValues = previewMode ? colDimValues : null;
        LinkedHashMap<String, String> savedDetailValues = previewMode ? colDetailValues : null;

        // 清空内部状态（保证幂等性）
        dynamicFieldKeys.clear();
        // Every rebuild starts from empty key lists and an empty mapping table. That lets
        // initForDataLoading, loadCustomControlMetas and beforeBindData each call this without
        // stacking duplicate keys. colDimValues and colDetailValues are not cleared here and
        // survive the rebuild.
        fieldKeyMappingMap.clear();
        rowDimFieldKeys.clear();

        // 恢复预解析的值
        if (previewMode)
        {
            colDimValues = savedDimValues;
            colDetailValues = savedDetailValues;
        }

        // 预加载精度设置（从源单据数据计算一次，供 createFieldAp 使用）
        resolvedPrecision = PdsSpreadPrecisionResolver.resolveFromSourceObjs(sourceObjs);

        // resolvedPrecision must be set before this point, since every field added below reads it
        // through createFieldAp and resolveDefaultScale. It is recomputed on each rebuild.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        entryAp.setId("pdsEgEntryId");

        // 无配置时仅返回空分录
        if (fullConfig == null)
        {
            // With no config the entry has no columns and the key lists stay empty. getEntityType
            // then registers nothing, and onGetControl declines every key.
            return entryAp;
        }

        // 1. 构建行维度字段
        addRowDimensionFields(entryAp);

        // 2. 构建值维度字段（分组）
        addValueDimensionFields(entryAp);

        // 3. 将查询字段注册到dynamicFieldKeys和fieldKeyMappingMap（不影响布局）
        registerQueryFields();

        return entryAp;
    }

    /**
     * 将查询字段（role="4"）注册到dynamicFieldKeys和fieldKeyMappingMap
     * <p>
     * 查询字段不添加到EntryAp分录Grid中（不可见），但需要注册到映射表，
     * 以便按 alias 找到对应的 FieldMapping。
     * </p>
     */
    private void registerQueryFields()
    {
        List<PdsSpreadFullConfig.FieldMapping> queryMappings =
                fullConfig.getFieldMappingsByRole("4");
        if (queryMappings == null || queryMappings.isEmpty())
        {
            return;
        }

        for (PdsSpreadFullConfig.FieldMapping fm : queryMappings)
        {
            String alias = fm.resolveAlias();
            if (alias != null && !alias.trim().isEmpty())
            {
                // An alias already used by a layout field is not listed twice. Its mapping,
                // however, is replaced by the query mapping (role "4"). Null or blank aliases are
                // skipped entirely.
                if (!dynamicFieldKeys.contains(alias))
                {
                    dynamicFieldKeys.add(alias);
                }
                fieldKeyMappingMap.put(alias, fm);
            }
        }
    }

    /**
     * 添加行维度字段到EntryAp
     * <p>
     * 当任意行维度配置了headerGroup时：同一headerGroup的连续字段使用EntryFieldGroupAp包裹。
     * 未配置headerGroup的字段直接添加到EntryAp。
     * </p>
     * <p>
     * 当所有行维度均未配置headerGroup时：平铺所有字段。
     * </p>
     *
     * @param entryAp 分录界面对象
     */
    private void addRowDimensionFields(EntryAp entryAp)
    {
        List<PdsSpreadFullConfig.FieldMapping> rowMappings =
                fullConfig.getFieldMappingsByRole("1");
        PdsSpreadMatrixConfig displayConfig = fullConfig.getDisplayConfig();
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg =
                displayConfig != null ? displayConfig.getRowFields() : null;

        // 收集所有可见行维度字段key
        for (PdsSpreadFullConfig.FieldMapping fm : rowMappings)
        {
            // Row keys are all collected before any field is built, because createFieldAp hands
            // rowDimFieldKeys to the field factory for every row and value field.
            if (fm.isVisible())
            {
                rowDimFieldKeys.add(buildFieldKey(fm));
            }
        }

        // 检查是否存在headerGroup
        boolean hasHeaderGroups = hasRowHeaderGroups(rowFieldsCfg);
        if (!hasHeaderGroups || rowFieldsCfg == null)
        {
            // 平铺所有行维度字段到EntryAp
            for (PdsSpreadFullConfig.FieldMapping fm : rowMappings)
            {
                if (!fm.isVisible())
                    continue;
                addFieldToEntry(entryAp, fm, buildFieldKey(fm));
            }
            return;
        }

        // 构建 fieldKey → RowFieldConfig 的映射
        Map<String, PdsSpreadMatrixConfig.RowFieldConfig> fieldKeyToRowCfg = buildFieldKeyToRowCfgMap(rowMappings, rowFieldsCfg);

        // 遍历行维度字段，按headerGroup分组
        int groupIdSeq = 0;
        // The outer loop does not always advance i itself. The inner while consumes the whole run,
        // and its first pass always matches fm, so i moves on at least once. Only consecutive
        // fields with the same headerGroup share a container, and hidden fields inside a run are
        // skipped without ending it. Example: groups A, A, none, A give rowGroup_0 with two
        // fields, one bare field, then rowGroup_1 with one field, both titled A.
        for (int i = 0; i < rowMappings.size(); )
        {
            PdsSpreadFullConfig.FieldMapping fm = rowMappings.get(i);
            if (!fm.isVisible())
            {
                i++;
                continue;
            }
            String fieldKey = buildFieldKey(fm);
            PdsSpreadMatrixConfig.RowFieldConfig rfCfg = fieldKeyToRowCfg.get(fieldKey);
            String group = rfCfg != null ? rfCfg.getHeaderGroup() : null;

            if (PdsSpreadHelper.isNotBlank(group))
            {
                // 创建分组容器
                EntryFieldGroupAp groupAp = createFieldGroup(
                        "rowGroup_" + (groupIdSeq++),
                        group,
                        "#D6E6F5", "#333333");

                // 收集连续同名headerGroup的字段
                while (i < rowMappings.size())
                {
                    PdsSpreadFullConfig.FieldMapping gfm = rowMappings.get(i);
                    if (!gfm.isVisible())
                    {
                        i++;
                        continue;
                    }
                    String gKey = buildFieldKey(gfm);
                    PdsSpreadMatrixConfig.RowFieldConfig gCfg = fieldKeyToRowCfg.get(gKey);
                    String gGroup = gCfg != null ? gCfg.getHeaderGroup() : null;
                    if (!Objects.equals(group, gGroup))
                    {
                        break;
                    }
                    // 使用字段原有名称作为子列标题，group作为父级标题
                    addFieldToGroup(groupAp, gfm, gKey, gfm.getColName());
                    i++;
                }
                entryAp.getItems().add(groupAp);
            }
            else
            {
                // 无headerGroup的行维度字段直接添加到EntryAp
                addFieldToEntry(entryAp, fm, fieldKey);
                i++;
            }
        }
    }

    /**
     * 添加值维度字段到EntryAp（使用EntryFieldGroupAp分组）
     * <p>
     * 每个列维度值一组，组内排列该维度值的所有值字段。
     * </p>
     *
     * @param entryAp 分录界面对象
     */
    private void addValueDimensionFields(EntryAp entryAp)
    {
        List<PdsSpreadFullConfig.FieldMapping> colMappings =
                fullConfig.getFieldMappingsByRole("2");
        List<PdsSpreadFullConfig.FieldMapping> valueMappings =
                fullConfig.getFieldMappingsByRole("3");

        // colDimValues doubles as a cache across rebuilds. Once it holds a map, even an empty one,
        // later calls to createDynamicEntryAp reuse it and never resolve again. Maps injected
        // through setPreresolvedDimValues take the same path. Only null triggers placeholder
        // generation or fallback resolution.
        if (colDimValues == null)
        {
            if (previewMode)
            {
                // 预览模式：生成占位维度值
                colDimValues = createPreviewColDimValues(colMappings);
            }
            else
            {
                // 兜底：从源数据或查询解析列维度值
                colDimValues = resolveDimValuesFallback(colMappings);
            }
        }

        // 如果列维度值解析失败，为值字段创建简单列（不分组）
        if (colDimValues == null || colDimValues.isEmpty())
        {
            // With no column values, value fields become plain columns keyed by the bare alias
            // rather than alias_dimValue. Data filling has to expect that key shape in this case.
            // Detail values are not resolved on this path.
            for (PdsSpreadFullConfig.FieldMapping fm : valueMappings)
            {
                if (!fm.isVisible())
                    continue;
                String fk = buildFieldKey(fm);
                addFieldToEntry(entryAp, fm, fk);
            }
            return;
        }

        // Resolved only after column values exist. Like colDimValues, it is kept for later
        // rebuilds once non-null.
        if (colDetailValues == null)
        {
            if (previewMode)
            {
                colDetailValues = createPreviewColDetailValues(colMappings);
            }
            else
            {
                colDetailValues = resolveDetailValuesFallback(colMappings);
            }
        }
        boolean hasDetail = colDetailValues != null && !colDetailValues.isEmpty();

        int gi = 0;
        for (Map.Entry<String, String> colEntry : colDimValues.entrySet())
        {
            String colDimValue = colEntry.getKey();
            String colDimName = colEntry.getValue();

            // 为每个维度值创建EntryFieldGroupAp分组，按调色板循环取色
            String[] palette = PdsSpreadStyleApplier.GROUP_PALETTE[gi % PdsSpreadStyleApplier.GROUP_PALETTE.length];
            // gi numbers the groups colGroup_0, colGroup_1 and so on, and picks the palette entry
            // by gi modulo palette size. Colours therefore repeat when there are more column
            // values than palette entries. palette[0] is the background and palette[2] the text
            // colour.
            EntryFieldGroupAp groupAp = createFieldGroup(
                    "colGroup_" + gi,
                    colDimName,
                    palette[0], palette[2]);

            // Worked example: 2 column values, 3 detail values, one visible field with bindLevel 0
            // and one with bindLevel 2. That gives 3 + 1 = 4 columns per group and 8 in all. The
            // unbound field gets keys alias_dim_detail titled by the detail name. The bound field
            // gets a single alias_dim key titled by its own column name. Within each group the
            // unbound columns always come first.
            if (hasDetail)
            {
                // 对每个细分维度值：列名=细分值名称，key=alias_维度值_细分值
                for (Map.Entry<String, String> detailEntry : colDetailValues.entrySet())
                {
                    String detailValue = detailEntry.getKey();
                    String detailName = detailEntry.getValue();

                    // 未绑定级别（bindLevel<=0）的值字段按细分值展开
                    for (PdsSpreadFullConfig.FieldMapping fm : valueMappings)
                    {
                        if (!fm.isVisible() || fm.getBindLevel() > 0)
                            continue;
                        String fieldKey = buildDetailDimFieldKey(fm, colDimValue, detailValue);
                        addFieldToGroup(groupAp, fm, fieldKey, detailName);
                    }
                }

                // 绑定级别（bindLevel>0）的值字段在维度值分组下只出现一次
                for (PdsSpreadFullConfig.FieldMapping fm : valueMappings)
                {
                    if (!fm.isVisible() || fm.getBindLevel() <= 0)
                        continue;
                    String fieldKey = buildDimFieldKey(fm, colDimValue);
                    addFieldToGroup(groupAp, fm, fieldKey, fm.getColName());
                }
            }
            else
            {
                // 该维度值下所有值字段直接展开
                for (PdsSpreadFullConfig.FieldMapping fm : valueMappings)
                {
                    if (!fm.isVisible())
                        continue;
                    String fieldKey = buildDimFieldKey(fm, colDimValue);
                    addFieldToGroup(groupAp, fm, fieldKey, fm.getColName());
                }
            }

            entryAp.getItems().add(groupAp);
            gi++;
        }
    }

    /**
     * 添加字段直接到EntryAp(辅助方法)
     *
     * @param entryAp      分录界面
     * @param fm           字段映射
     * @param fieldKey     字段key
     */
    private void addFieldToEntry(EntryAp entryAp, PdsSpreadFullConfig.FieldMapping fm, String fieldKey)
    {
        addFieldToEntry(entryAp, fm, fieldKey, fm.getColName());
    }

    /**
     * 添加字段直接到EntryAp(辅助方法)
     *
     * @param entryAp      分录界面
     * @param fm           字段映射
     * @param fieldKey     字段key
     * @param displayName  显示名称
     */
    private void addFieldToEntry(EntryAp entryAp, PdsSpreadFullConfig.FieldMapping fm, String fieldKey, String displayName)
    {
        dynamicFieldKeys.add(fieldKey);
        fieldKeyMappingMap.put(fieldKey, fm);
        entryAp.getItems().add(createFieldAp(fm, fieldKey, displayName));
        // 当needsIdCompanion()时同步注册 _id 伴随字段key
        registerIdCompanion(fm, fieldKey);
    }

    // ==================== 属性注册 ====================

    /**
     * 注册动态属性到MainEntityType（委托给 {@link PdsEntryGridTypeHelper}）
     *
     * @param newMainType 主实体类型
     */
    private void registerDynamicProps(MainEntityType newMainType)
    {
        PdsEntryGridTypeHelper.registerDynamicProps(newMainType, dynamicFieldKeys, fieldKeyMappingMap);
    }

    // ==================== 运行时属性注册 ====================

    /**
     * 确保动态属性已注册到数据模型（委托给 {@link PdsEntryGridTypeHelper}）
     *
     * @param model 数据模型
     * @return true=执行了注册, false=跳过
     */
    public boolean ensureDynamicPropsRegistered(IDataModel model)
    {
        return PdsEntryGridTypeHelper.ensureDynamicPropsRegistered(dynamicFieldKeys, fieldKeyMappingMap, model);
    }

    public void ensureCollectionTypeRegistered(IDataModel model)
    {
        PdsEntryGridTypeHelper.ensureCollectionTypeRegistered(dynamicFieldKeys, model);
    }

    // ==================== 缓存访问 ====================

    /**
     * 获取缓存的查询结果数据列表
     *
     * @return 查询结果数据列表
     */
    public List<Map<String, Object>> getCachedQueryDataList()
    {
        return cachedQueryDataList;
    }

    /**
     * 设置缓存的查询结果数据列表
     *
     * @param dataList 查询结果数据列表
     */
    public void setCachedQueryDataList(List<Map<String, Object>> dataList)
    {
        this.cachedQueryDataList = dataList;
    }

    // ==================== 私有：列维度值解析 ====================

    /**
     * 兜底解析列维度值（委托给 {@link PdsEntryGridDimResolver}）
     * <p>
     * 仅当未注入预解析的列维度值时使用，解析后同步查询结果缓存。
     * </p>
     *
     * @param colMappings 列维度字段映射
     * @return 列维度值映射(key=维度值编码, value=显示名称)
     */
    private LinkedHashMap<String, String> resolveDimValuesFallback(List<PdsSpreadFullConfig.FieldMapping> colMappings)
    {
        PdsEntryGridDimResolver resolver = new PdsEntryGridDimResolver();
        // 存在种子数据时交给解析器复用
        if (seedQueryDataList != null && !seedQueryDataList.isEmpty())
        {
            resolver.setCachedQueryDataList(seedQueryDataList);
        }
        LinkedHashMap<String, String> result = resolver.resolveColDimValues(
                colMappings, fullConfig, sourceObjs, qFilters);
        // 同步缓存回自身，供子类复用
        cachedQueryDataList = resolver.getCachedQueryDataList();
        return result;
    }

    /**
     * 创建预览用占位列维度值
     * <p>
     * 预览模式下生成 3 个占位维度值，名称为分组维度列名加序号（1, 2, 3）。
     * </p>
     *
     * @param colMappings 列维度字段映射
     * @return 占位列维度值映射(key=编码, value=名称)，无分组维度时返回空 Map
     */
    private LinkedHashMap<String, String> createPreviewColDimValues(
            List<PdsSpreadFullConfig.FieldMapping> colMappings)
    {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // 查找 dimLevel=1 的列维度（分组维度）
        PdsSpreadFullConfig.FieldMapping colGroupMapping = findByDimLevel(colMappings, 1);
        if (colGroupMapping == null)
        {
            return result;
        }
        int previewCols = 3;
        String colName = colGroupMapping.getColName();
        for (int i = 1; i <= previewCols; i++)
        {
            // Keys preview_1 to preview_3, titled by the column name plus index, e.g. column name
            // "X" gives "X1". Combined with the detail placeholders, an unbound value field with
            // alias f gets keys such as f_preview_1_preview_detail_2.
            String key = "preview_" + i;
            String displayName = colName + i;
            result.put(key, displayName);
        }
        return result;
    }

    /**
     * 兜底解析列细分维度（委托给 {@link PdsEntryGridDimResolver}）
     *
     * @param colMappings 列维度字段映射
     * @return 列细分维度值映射(key=维度值编码, value=维度值名称)
     */
    private LinkedHashMap<String, String> resolveDetailValuesFallback(
            List<PdsSpreadFullConfig.FieldMapping> colMappings)
    {
        // A fresh resolver is used here with no seed rows handed over. Its query cache is not
        // copied back to cachedQueryDataList.
        PdsEntryGridDimResolver resolver = new PdsEntryGridDimResolver();
        return resolver.resolveColDetailValues(colMappings, fullConfig, sourceObjs, qFilters);
    }

    /**
     * 创建预览用占位列细分维度值
     *
     * @param colMappings 列维度字段映射
     * @return 占位列细分维度值映射，无细分维度时返回空Map
     */
    private LinkedHashMap<String, String> createPreviewColDetailValues(
            List<PdsSpreadFullConfig.FieldMapping> colMappings)
    {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        PdsSpreadFullConfig.FieldMapping colDetailMapping = findByDimLevel(colMappings, 2);
        if (colDetailMapping == null)
        {
            return result;
        }
        int previewDetails = 2;
        String detailName = colDetailMapping.getColName();
        for (int i = 1; i <= previewDetails; i++)
        {
            // Two detail placeholders, preview_detail_1 and preview_detail_2. With three column
            // placeholders this yields six unbound columns per value field.
            String key = "preview_detail_" + i;
            String displayName = detailName + i;
            result.put(key, displayName);
        }
        return result;
    }

    /**
     * 在列维度映射列表中查找指定 dimLevel 的字段映射
     *
     * @param colMappings 列维度字段映射
     * @param dimLevel    维度级别（1=分组, 2=细分）
     * @return 对应的字段映射，未找到返回 null
     */
    private static PdsSpreadFullConfig.FieldMapping findByDimLevel(
            List<PdsSpreadFullConfig.FieldMapping> colMappings, int dimLevel)
    {
        // The first mapping with that level wins. No match returns null, which the preview
        // builders turn into an empty map.
        for (PdsSpreadFullConfig.FieldMapping fm : colMappings)
        {
            if (fm.getDimLevel() == dimLevel)
            {
                return fm;
            }
        }
        return null;
    }

    // ==================== 私有：分组/字段创建工厂 ====================

    /**
     * 创建EntryFieldGroupAp分组
     *
     * @param groupKey   分组key
     * @param title      标题（显示名称）
     * @param bgColor    背景色
     * @param fgColor    前景色
     * @return 分组Ap对象
     */
    private EntryFieldGroupAp createFieldGroup(String groupKey, String title, String bgColor, String fgColor)
    {
        EntryFieldGroupAp groupAp = new EntryFieldGroupAp();
        groupAp.setId(groupKey);
        groupAp.setKey(groupKey);
        groupAp.setName(new LocaleString(title));
        groupAp.setBackColor(bgColor);
        groupAp.setForeColor(fgColor);
        return groupAp;
    }

    /**
     * 添加字段到分组
     *
     * @param groupAp      分组Ap对象
     * @param fm           字段映射
     * @param fieldKey     动态字段key
     * @param displayName  列名
     */
    private void addFieldToGroup(EntryFieldGroupAp groupAp, PdsSpreadFullConfig.FieldMapping fm, String fieldKey, String displayName)
    {
        dynamicFieldKeys.add(fieldKey);
        fieldKeyMappingMap.put(fieldKey, fm);

        groupAp.getItems().add(createFieldAp(fm, fieldKey, displayName));
        // 当needsIdCompanion()时同步注册 _id 伴随字段key
        registerIdCompanion(fm, fieldKey);
    }

    /**
     * 创建单个字段控件（EntryFieldAp，委托给 {@link PdsEntryGridFieldFactory}）
     *
     * @param fm           字段映射
     * @param fieldKey     动态字段key
     * @param displayName  列名
     * @return 字段控件
     */
    private EntryFieldAp createFieldAp(PdsSpreadFullConfig.FieldMapping fm, String fieldKey,
                                        String displayName)
    {
        int defaultScale = resolveDefaultScale(fm);
        return PdsEntryGridFieldFactory.createFieldAp(fm, fieldKey, displayName,
                fullConfig, rowDimFieldKeys, defaultScale);
    }

    /**
     * 注册 _id 伴随字段
     * <p>
     * 对需要伴随 _id 的 FieldMapping，注册一个 {@code fieldKey + "_id"} 字段到 dynamicFieldKeys 和
     * fieldKeyMappingMap。
     * </p>
     *
     * @param fm       字段映射
     * @param fieldKey 动态字段key
     */
    private void registerIdCompanion(PdsSpreadFullConfig.FieldMapping fm, String fieldKey)
    {
        if (fm.needsIdCompanion())
        {
            // Example: "f_1_1001" gains the companion "f_1_1001_id", mapped to the same
            // FieldMapping. It gets no layout column. beforeBindData and onGetControl recognise it
            // by the "_id" suffix and create no control for it.
            String idFieldKey = fieldKey + "_id";
            dynamicFieldKeys.add(idFieldKey);
            fieldKeyMappingMap.put(idFieldKey, fm);
        }
    }

    // ==================== 私有工具方法 ====================

    /**
     * 构建字段key
     *
     * @param fm       字段映射对象
     * @return 动态字段key
     */
    private static String buildFieldKey(PdsSpreadFullConfig.FieldMapping fm)
    {
        // Row, plain value and query fields use the alias itself as key. buildDimFieldKey and
        // buildDetailDimFieldKey append the dimension values to it.
        return fm.resolveAlias();
    }

    /**
     * 构建值字段维度key（单级维度）
     * <p>
     * 例：alias="f_1", colDimValue="1001" → "f_1_1001"
     * </p>
     *
     * @param fieldMapping 字段映射对象
     * @param colDimValue  列维度值
     * @return 动态字段key
     */
    private static String buildDimFieldKey(PdsSpreadFullConfig.FieldMapping fieldMapping, String colDimValue)
    {
        return fieldMapping.resolveAlias() + "_" + colDimValue;
    }

    /**
     * 构建值字段维度key（双级维度：列维度值 + 细分维度值）
     * <p>
     * 例：alias="f_1", dim1="1001", dim2="10001" → "f_1_1001_10001"
     * </p>
     *
     * @param fieldMapping 字段映射对象
     * @param dim1         第一级维度值
     * @param dim2         第二级维度值
     * @return 动态字段key
     */
    private static String buildDetailDimFieldKey(PdsSpreadFullConfig.FieldMapping fieldMapping, String dim1, String dim2)
    {
        return fieldMapping.resolveAlias() + "_" + dim1 + "_" + dim2;
    }

    /**
     * 判断行维度配置中是否存在任意非空的headerGroup
     *
     * @param rowFieldsCfg 行维度配置列表
     * @return true表示至少一个行维度配置了headerGroup
     */
    private boolean hasRowHeaderGroups(List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg)
    {
        if (rowFieldsCfg == null)
        {
            return false;
        }
        for (PdsSpreadMatrixConfig.RowFieldConfig rf : rowFieldsCfg)
        {
            if (PdsSpreadHelper.isNotBlank(rf.getHeaderGroup()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建 fieldKey → RowFieldConfig 的映射表
     * <p>
     * <b>匹配策略：</b>优先用配置中的 fieldKey 精确匹配；
     * 未匹配的别名按索引对齐（rowMappings[i] ↔ rowFieldsCfg[i]）。
     * </p>
     *
     * @param rowMappings  行维度字段映射列表
     * @param rowFieldsCfg 行维度配置列表
     * @return fieldKey → RowFieldConfig 映射
     */
    private Map<String, PdsSpreadMatrixConfig.RowFieldConfig> buildFieldKeyToRowCfgMap(
            List<PdsSpreadFullConfig.FieldMapping> rowMappings,
            List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg)
    {
        Map<String, PdsSpreadMatrixConfig.RowFieldConfig> map = new HashMap<>(rowFieldsCfg.size() * 2 + 1);
        // 用配置中的 fieldKey 匹配
        for (PdsSpreadMatrixConfig.RowFieldConfig rfCfg : rowFieldsCfg)
        {
            String fieldKey = rfCfg.getFieldKey();
            map.put(fieldKey, rfCfg);
        }
        // 未匹配上的别名用索引对齐
        int minSize = Math.min(rowMappings.size(), rowFieldsCfg.size());
        // Keys from the config are entered first, so position matching never overrides an exact
        // match. Example: aliases [a, b] with config fieldKeys [a, x] give a → config 0 by key and
        // b → config 1 by position. Positions count hidden mappings too. Mappings past the shorter
        // list get no config and therefore no headerGroup.
        for (int idx = 0; idx < minSize; idx++)
        {
            String alias = rowMappings.get(idx).resolveAlias();
            if (!map.containsKey(alias))
            {
                map.put(alias, rowFieldsCfg.get(idx));
            }
        }
        return map;
    }

    /**
     * 解析字段的默认展示精度
     * <p>
     * 整型字段（dataType=1/2）固定返回 0；
     * 按精度类型优先使用预加载的精度设置，未预加载时使用默认值（4/2/3）；
     * 其他情况从 format 解析，默认 2。
     * </p>
     *
     * @param fm 字段映射对象
     * @return 小数精度位数
     */
    private int resolveDefaultScale(PdsSpreadFullConfig.FieldMapping fm)
    {
        if (fm == null)
        {
            // A null mapping gets the same default scale of 2 as an unparseable format.
            return 2;
        }

        // 整型字段固定 0 位小数
        String dt = fm.getDataType();
        // Data types "1" and "2" always get scale 0, whatever their precision type or format.
        if ("1".equals(dt) || "2".equals(dt))
        {
            return 0;
        }

        // 按精度类型查预加载数组，未预加载时使用默认值
        String pt = fm.getPrecisionType();
        if ("1".equals(pt))
        {
            // When set, resolvedPrecision must hold at least three entries: indexes 0, 1 and 2
            // serve precision types "1", "2" and "3". Without it the defaults are 4, 2 and 3.
            return resolvedPrecision != null ? resolvedPrecision[0] : 4;
        }
        else if ("2".equals(pt))
        {
            return resolvedPrecision != null ? resolvedPrecision[1] : 2;
        }
        else if ("3".equals(pt))
        {
            return resolvedPrecision != null ? resolvedPrecision[2] : 3;
        }

        // precisionType无法解析时，走format回退
        return PdsSpreadHelper.parseScaleFromFormat(fm.getFormat(), 2);
    }

}
