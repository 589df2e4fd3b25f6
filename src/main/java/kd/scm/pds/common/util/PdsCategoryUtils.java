/*
 * Expands material group ids up or down the group tree a set number of levels and checks supplier
 * categories against required ones. Each step of the expansion queries bd_materialgroup for the
 * next layer of parents or children. The ids found from each starting id are stored in a
 * caller-supplied map. isAllCategoryMatch can then demand one match per starting group rather than
 * one per id.
 */
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsCategoryUtils {
    /**
     * 根据查找级别规则查询出所有小类集合
     * @param categoryIds
     * @param level 0：仅当前级查找 负数：逆向查找n级 正数：向下查找n级（最多10级）；isAccurate true 精准查找， false:返回查找到的全部小类
     */
    public static List<Long> getAllCategoryIdsByLevel(List<Long> categoryIds, int level, boolean isAccurate){
        // A fresh map is passed, so what the search finds for each starting id is not returned to
        // the caller.
        return getAllCategoryIdsByLevel(categoryIds, level, isAccurate, new HashMap<>(32));
    }
    /**
     * 根据查找级别规则查询出所有小类集合
     * @param categoryIds
     * @param level 0：仅当前级查找 负数：逆向查找n级 正数：向下查找n级（最多10级）；isAccurate true 精准查找， false:返回查找到的全部小类
     */
    public static List<Long> getAllCategoryIdsByLevel(List<Long> categoryIds, int level, boolean isAccurate, Map<Long, Set<Long>> categoryIdMap){
        if(level == 0){
            // Level 0 returns the caller's own list, not a copy.
            return categoryIds;
        }
        List<Long> currCategoryIds, parentCategoryIds;
        List<Long> allCategoryIds = PdsCommonUtils.buildList(categoryIds);
        // A positive level finds children (rows whose parent is in the current layer); a negative
        // level finds ancestors (the parent of each current id).
        String matchField = level > 0 ? "parent" : "id";
        String getField = level > 0 ? "id" : "parent";
        level = level > 0 ? level : -level;
        level = level > 10 ? 10 : level;
        for(long categoryId : categoryIds){
            currCategoryIds = PdsCommonUtils.buildList(categoryId);
            parentCategoryIds = PdsCommonUtils.buildList(categoryId);
            // Example with level -2 from id 5, whose parent is 3 and grandparent is 1: the layers
            // go [5], [3], [1], and 5 maps to {5, 3, 1}.
            for(int i=1;i<=level;i++){
                QFilter qfilters = new QFilter(matchField, "in", parentCategoryIds);
                parentCategoryIds = getCategoryIds(qfilters, getField);
                // A top group's parent is 0, which getCategoryIds drops, so the climb stops early
                // at the root.
                if(parentCategoryIds.size() == 0){
                    break;
                }
                currCategoryIds.addAll(parentCategoryIds);
                // allCategoryIds is a list, so ids reached from two starting ids appear more than
                // once.
                allCategoryIds.addAll(parentCategoryIds);
            }
            // 缓存当前小类及其查找到的小类
            categoryIdMap.put(categoryId, currCategoryIds.stream().collect(Collectors.toSet()));
        }
        // Here level is the clamped absolute depth, compared with each group's own level field.
        // The ids of the matching rows are returned.
        if(isAccurate){
            // The starting ids are included too, so one is returned when its own level field
            // equals the depth.
            QFilter qfilters = new QFilter("id", "in", allCategoryIds);
            qfilters.and("level", "=", level);
            return getCategoryIds(qfilters, "id");
        }
        return allCategoryIds;
    }

    public static List<Long> getCategoryIds(QFilter qfilters, String getField){
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_materialgroup", getField, qfilters.toArray(), "number");
        // Non-positive values such as a root's parent 0 are removed; results are ordered by group
        // number and have duplicates removed.
        return rows.stream().filter(e -> e.getLong(getField) > 0).map(e -> e.getLong(getField)).distinct().collect(Collectors.toList());
    }

    public static DynamicObjectCollection getSupplierCategoryRows(QFilter qfilters){
        return QueryServiceHelper.query("srm_supcategory", "id,supplier.id,category.id", qfilters.toArray());
    }

    /**
     * 根据小类精准度判断两个小类集合是否匹配
     * @param isAllCategory
     * @param supplyCategoryIdSet
     * @param categoryIdSet
     * @param categoryIdMap
     */
    public static boolean isAllCategoryMatch(boolean isAllCategory, Set<Long> supplyCategoryIdSet, Set<Long> categoryIdSet, Map<Long, Set<Long>> categoryIdMap){
        if(!isAllCategory){
            // Without isAllCategory, sharing a single id is enough.
            return PdsCommonUtils.getIntersectSet(supplyCategoryIdSet, categoryIdSet).size() > 0;
        }else{
            if(categoryIdMap.size() == 0){
                // With no cached groups, the supplier set must hold every required id.
                return PdsCommonUtils.getIntersectSet(supplyCategoryIdSet, categoryIdSet).size() == categoryIdSet.size();
            }else{
                // With cached groups, categoryIdSet is not consulted: each starting group must
                // share at least one id, itself or one of its found ids, with the supplier set.
                for(Map.Entry<Long, Set<Long>> entry : categoryIdMap.entrySet()){
                    if(PdsCommonUtils.getIntersectSet(supplyCategoryIdSet, entry.getValue()).size() == 0){
                        return false;
                    }
                }
                return true;
            }
        }
    }
}
