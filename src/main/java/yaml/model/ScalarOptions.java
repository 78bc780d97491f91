/*
 * Two flags read by the resolver setup: enabled defaults to true, frozen to false.
 */
package yaml.model;

public class ScalarOptions {
    private boolean enabled = true;
    private boolean frozen = false;

    public boolean getEnabled(){
        return this.enabled;
    }

    public boolean getFrozen(){
        return this.frozen;
    }
}
