// Stand-in for the host platform: org structures per view number ("01", "02" ...) and org-to-company links, kept in settable maps.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OrgUnitServiceHelper {

    /** view number -> (org id -> parent org id, 0 for a root), in insertion order. */
    private static final Map<String, Map<Long, Long>> STRUCTURES = new ConcurrentHashMap<>();
    /** org id -> company org id. */
    private static final Map<Long, Long> COMPANIES = new ConcurrentHashMap<>();
    private static volatile Long rootOrgId;

    /** Puts an org into a view under its parent (0: a root of the view). */
    public static void putOrg(String viewNumber, long orgId, long parentOrgId) {
        STRUCTURES.computeIfAbsent(viewNumber, v -> new LinkedHashMap<>()).put(orgId, parentOrgId);
    }

    /** Links an org to the company (legal entity) it belongs to. */
    public static void putCompany(long orgId, long companyId) {
        COMPANIES.put(orgId, companyId);
    }

    public static void clear() {
        STRUCTURES.clear();
        COMPANIES.clear();
        rootOrgId = null;
    }

    /** Org ids of a view, in the order they were put. */
    public static List<Long> getOrgsOfView(String viewNumber) {
        Map<Long, Long> structure = STRUCTURES.get(viewNumber);
        return structure == null ? new ArrayList<>() : new ArrayList<>(structure.keySet());
    }

    /** Org ids of every view. */
    public static List<Long> getAllOrgIds() {
        Set<Long> all = new LinkedHashSet<>();
        for (Map<Long, Long> structure : STRUCTURES.values()) {
            all.addAll(structure.keySet());
        }
        return new ArrayList<>(all);
    }

    /** The root set with setRootOrgId, else the first parentless org of any view, else 100000. */
    public static long getRootOrgId() {
        if (rootOrgId != null) {
            return rootOrgId;
        }
        for (Map<Long, Long> structure : STRUCTURES.values()) {
            for (Map.Entry<Long, Long> e : structure.entrySet()) {
                if (e.getValue() == null || e.getValue() == 0L) {
                    return e.getKey();
                }
            }
        }
        return 100000L;
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> structure = STRUCTURES.getOrDefault(viewNumber, new HashMap<>());
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                result.add(orgId);
            }
            collectChildren(structure, orgId, result);
        }
        return new ArrayList<>(result);
    }

    private static void collectChildren(Map<Long, Long> structure, Long orgId, Set<Long> into) {
        for (Map.Entry<Long, Long> e : structure.entrySet()) {
            if (orgId.equals(e.getValue()) && into.add(e.getKey())) {
                collectChildren(structure, e.getKey(), into);
            }
        }
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> structure = STRUCTURES.getOrDefault(viewNumber, new HashMap<>());
        Map<Long, Long> result = new HashMap<>();
        for (Long orgId : orgIds) {
            if (structure.containsKey(orgId)) {
                result.put(orgId, structure.get(orgId));
            }
        }
        return result;
    }

    /** Every superior of each org, nearest first. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, Collection<Long> orgIds) {
        Map<Long, Long> structure = STRUCTURES.getOrDefault(viewNumber, new HashMap<>());
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> superiors = new ArrayList<>();
            Long parent = structure.get(orgId);
            while (parent != null && parent != 0L && !superiors.contains(parent) && !parent.equals(orgId)) {
                superiors.add(parent);
                parent = structure.get(parent);
            }
            result.put(orgId, superiors);
        }
        return result;
    }

    /**
     * The company of an org: its own link, else the nearest linked superior in any view. Map with "id";
     * null when none is found.
     */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeDisabled, boolean checkPermission) {
        Long company = COMPANIES.get(orgId);
        if (company == null) {
            for (String view : STRUCTURES.keySet()) {
                for (Long superior : getAllSuperiorOrgs(view, List.of(orgId)).get(orgId)) {
                    company = COMPANIES.get(superior);
                    if (company != null) {
                        break;
                    }
                }
                if (company != null) {
                    break;
                }
            }
        }
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", company);
        return map;
    }
}
