/*
 * Result that adds a maximum rate to an OK result.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class StmtPrepareResult extends StmtResult {
    private int maxRate;
}
