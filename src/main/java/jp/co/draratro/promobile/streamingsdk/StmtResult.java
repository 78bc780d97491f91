/*
 * Outcome of an SDK call: an error type plus an optional detail made of a number and a message.
 * The default constructor yields OK with no detail. The createDetail overloads set the detail on
 * this object and return it, so a call can be chained onto construction, and copy takes over
 * another result's fields.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class StmtResult {

    /**
     * Inner (non-static) class, so each Detail needs an enclosing StmtResult, which is why the
     * createDetail methods build it.
     */
    @ToString
    @Data
    public class Detail {

        private Integer errorNo;
        private String errorString;

        public Detail(Integer errorNo,
                      String errorString) {
            this.errorNo = errorNo;
            this.errorString = errorString;
        }
    }

    private StmtConstants.ErrorType error;
    private Detail detail;

    public StmtResult() {
        this(StmtConstants.ErrorType.OK);
    }

    public StmtResult(StmtConstants.ErrorType error) {
        this(error, null);
    }

    public StmtResult(StmtConstants.ErrorType error, Detail detail) {
        this.error = error;
        this.detail = detail;
    }

    /**
     * Follows getCause to the deepest throwable; with no cause only e's message is used, otherwise
     * both messages are joined, e.g. "read failed [Caused by]timeout". The error number stays
     * null.
     */
    public StmtResult createDetail(Exception e) {
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        String errorString;
        if(cause == e) {
            errorString = e.getMessage();
        } else {
            errorString = e.getMessage() + " [Caused by]" + cause.getMessage();
        }

        return createDetail(null, errorString);
    }

    public StmtResult createDetail(String errorString) {
        return createDetail(null, errorString);
    }

    public StmtResult createDetail(Integer errorNo) {
        return createDetail(errorNo, null);
    }

    /**
     * Overwrites any existing detail and leaves the error type unchanged, so even an OK result can
     * carry a detail.
     */
    public StmtResult createDetail(Integer errorNo, String errorString) {
        this.detail = new Detail(errorNo, errorString);
        return this;
    }

    public boolean hasDetail() {
        return detail != null;
    }

    public boolean isOK() {
        return error == StmtConstants.ErrorType.OK;
    }

    /**
     * Takes the source's Detail object itself rather than a new one, so both results then refer to
     * the same Detail.
     */
    public void copy(StmtResult result) {
        this.error = result.getError();
        this.detail = result.getDetail();
    }
}
