package kd.scm.pds.common.defaulthandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.testsupport.StandInTest;

class DefaultCfgFilterByNoticeTypeTest extends StandInTest {

    @Test
    void filtersSchemesByTheNoticeBizTypeParameter() {
        ExtFilterContext ctx = new ExtFilterContext();
        Map<String, Object> params = new HashMap<>();
        ctx.setParamMap(params);
        DefaultCfgFilterByNoticeType filter = new DefaultCfgFilterByNoticeType();
        assertNull(filter.getQFilter(ctx));

        params.put("biztype", "N1");
        saved("pds_filescheme", "number", "hit", "biztype", "N1");
        saved("pds_filescheme", "number", "miss", "biztype", "N2");
        Map<String, Object> result = filter.getQFilter(ctx);
        assertNull(result.get("description"));
        QFilter qfilter = (QFilter) result.get("qfilter");
        assertEquals(List.of("hit"), QueryServiceHelper.query("pds_filescheme", "number", qfilter.toArray())
                .stream().map(r -> r.getString("number")).toList());
    }
}
