/*
 * Result value returned by controller operations: a ResultCode plus an optional number and text
 * detail. The no-argument constructor gives OK with no detail. isOk compares only the code with OK
 * and ignores any detail.
 */
package jp.co.draratro.promobile.streamingsdk.streaming;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class StmcResult {

    @Setter
    private ResultCode error;

    private Detail detail;

    public StmcResult() {
        this(ResultCode.OK);
    }

    public StmcResult(ResultCode error) {
        this(error, null);
    }

    public StmcResult(ResultCode error, Detail detail) {
        this.error = error;
        this.detail = detail;
    }

    public boolean hasDetail() {
        return detail != null;
    }

    public boolean isOk() {
        return this.error == ResultCode.OK;
    }

    public void setDetail(Integer errorNo, String errorString) {
        this.detail = new Detail(errorNo, errorString);
    }

    /**
     * Inner, non-static class, so each Detail created by setDetail is bound to the StmcResult that
     * made it.
     */
    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public class Detail {
        private Integer errorNo;

        private String errorString;
    }
}
