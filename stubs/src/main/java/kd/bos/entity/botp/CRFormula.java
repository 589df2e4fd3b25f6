// Stand-in for the host platform: a formula as saved by the formula editor (expression and its readable description).
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula {

    private String expression;
    private LocaleString localeExprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(LocaleString localeExprTran) {
        this.localeExprTran = localeExprTran;
    }
}
