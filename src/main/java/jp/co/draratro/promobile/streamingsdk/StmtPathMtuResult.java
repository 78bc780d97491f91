/*
 * Result holding MTU size, path MTU size and payload; it starts as OK with no detail, and its
 * equality also compares the inherited error and detail.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class StmtPathMtuResult extends StmtResult {
    private int mtuSize;
    private int pathMtuSize;
    private int payload;

    public StmtPathMtuResult(int mtuSize, int pathMtuSize, int payload) {
        super();
        this.mtuSize = mtuSize;
        this.pathMtuSize = pathMtuSize;
        this.payload = payload;
    }
}
