/*
 * Plain holders for a gateway reply and for the record shapes its data can take; every value,
 * numbers and prices included, is a String. datas is typed Object, so whoever reads a reply must
 * turn it into the inner class that the call returns.
 */
package com.talrevex.capitalorder.domain;

import java.util.List;

/**
 * Reply of the broker gateway: result code, message and the call's data (re-read per call).
 */
public class ItemCapitalData {
    public String result;
    public String message;
    public String passwordKey;
    public Object datas;

    /**
     * The inner classes are not static, so each instance needs an enclosing ItemCapitalData; code
     * outside the class creates them with outer.new.
     */
    public class LoginData {
        public String token;
        public String errTimes;
        public List<AccountData> accounts;
    }

    public class AccountData {
        public String brokerId;
        public String acno;
        public String custName;
        public String market;
        public String text;
    }

    /**
     * One order row. Prices and quantities stay text, so any arithmetic must parse them first and
     * must handle empty or non-numeric values there.
     */
    public class ReplyData {
        public String productCode, productName;
        public String orderNo, orderDate, orderTime, orderStatus, orderCate, orderCondition, orderMode,
                condition, bs, priceMark, originalKeyNo;
        public String price, averagePrice;
        public String qty, originalQty, remainingQty, txQty;
        public String closeNo, closeDate, closeTime, fee, tax;
    }

    public class UnRealizedData {
        public String stockId, stockName, tradeKind, currency, stockNos, unknowNos, marketPrice, avgPrice,
                marketValue, cost, profit, ratio;
    }

    public class UnRealizedDetail {
    }

    public class RealizedData {
        public String ymd, companyNo, bCompanyNames, kind, kindN, dFlag, seqnoS, seqnorS, stockNos, price,
                profit, ratio;
    }

    public class RealizedDetail {
        public String ymd, tradeKind, bs, price, stockNos, hCharge, hTax, selfSecu, loanMort, loanInterest,
                payamt;
    }

    public class DayTradingData {
        public String stockId, stockName, seqno, detail, price, offNos, realProfit, ratio;
    }

    public class DayTradingDetail {
        public String nos, offNos, price, cost, charge, preCharge, tax, preTax, payamt;
    }

    public class StockOrderRule {
        public String companyNo, creditStopFlag, creditPercent, lendPercent, creditQuota, lendQuota, contra;
    }
}
