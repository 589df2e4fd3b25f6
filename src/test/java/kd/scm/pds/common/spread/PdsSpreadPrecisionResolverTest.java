/*
 * Checks that PdsSpreadPrecisionResolver reads decimal places from the source objects' currency
 * and unit and writes them into the config as number formats, and which defaults it falls back to
 * when there are no sources.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;

class PdsSpreadPrecisionResolverTest extends SpreadFixture {

    @Test
    void formatsPriceAmountAndQuantityByTheSourceCurrencyAndUnit() {
        DynamicObject cny = saved("bd_currency", "number", "CNY", "priceprecision", 6, "amtprecision", 3);
        DynamicObject kg = saved("bd_measureunits", "number", "kg", "precision", 1);
        config("P", "1", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.price", "单价", "3", "bindlevel", 1, "precisiontype", "1"),
                fm("3", "entryentity.amount", "金额", "3", "bindlevel", 1, "precisiontype", "2"),
                fm("3", "entryentity.qty", "数量", "3", "precisiontype", "3")), of());
        PdsSpreadFullConfig full = PdsSpreadMatrixConfigLoader.load("P");
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(new FormView("pds_spreadreport"), full, SPREAD);
        // The source is a bill header carrying currency and unit. CNY supplies 6 price decimals
        // and 3 amount decimals, and kg supplies 1 quantity decimal.
        PdsSpreadHelper.setSourceObjs(ctx, List.of(saved("test_spreadbill", "currency", cny, "unit", kg)));

        PdsSpreadPrecisionResolver.resolve(ctx);

        assertEquals("#,##0.000000", full.getFieldMappingByAlias("entryentity_price").getFormat());
        // In this config the amount mapping is extra column 1, after price, and qty, which has no
        // bindlevel, is the matrix value, so its format lands in valueFormat.
        assertEquals("#,##0.000", full.getDisplayConfig().getExtraCols().get(1).getFormat());
        assertEquals("#,##0.0", full.getDisplayConfig().getValueFormat());
        // nothing to read from: 4 price, 2 amount, 3 quantity decimals
        assertArrayEquals(new int[] {4, 2, 3}, PdsSpreadPrecisionResolver.resolveFromSourceObjs(null));
    }
}
