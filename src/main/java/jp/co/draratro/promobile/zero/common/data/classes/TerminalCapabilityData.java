/*
 * Serializable holder of three device flags, tablet and whether each camera is Camera2, with
 * Lombok-generated no-argument constructor, accessors, equals, hashCode and toString.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class TerminalCapabilityData implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean tablet;
    private boolean backCameraIsCamera2;
    private boolean frontCameraIsCamera2;
}
