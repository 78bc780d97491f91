package yaml.model;

import errors.YAMLException;
import nodes.Tag;
import emit.Emitter;
import represent.Representer;
import resolve.ImplicitResolver;
import resolve.Resolver;
import serialize.Serializer;
import writers.UnicodeWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Yaml {
    protected final Representer representer;
    protected DumperOptions dumperOptions;
    protected Resolver resolver;
    protected ScalarOptions scalarOptions;
    protected Emitter emitter;
    private String identity;

    public Yaml() {
        this(new ImplicitResolver(), new Emitter(), new DumperOptions(), new ScalarOptions(), new Representer());
    }

    public Yaml(Resolver local, Emitter em, DumperOptions dumps, ScalarOptions option, Representer sweetheart) {
        // An uninitialized resolver takes the emitter's settings. Otherwise an emitter without
        // settings adopts the resolver's, so the two end up sharing one settings object.
        if (!local.isInitialized()) {
            local.initialize(em.getSettings());
        } else if (!em.hasSettings()) {
            em.setSettings(local.getSettings());
        }
        this.resolver = local;
        resolver.setEnabled(option.getEnabled());
        resolver.setFrozen(option.getFrozen());
        DumperOptions bk = dumps;
        // Indent must be strictly greater than the indicator indent. For example, indent 2 with
        // indicator indent 2 is rejected.
        if (bk.getIndent() <= bk.getIndicatorIndent()) {
            throw new YAMLException("Indicator indent must be smaller then indent.");
        }
        // Dumper options are applied to the emitter once, here. Later changes to the options
        // object are not pushed to it by this class.
        em.setDefaultFlowStyle(bk.getDefaultFlowStyle());
        em.setLineBreak(bk.getLineBreak());
        em.getSettings().setPrettyFlow(bk.getPrettyFlow());
        em.setSplitLines(bk.isSplitLines());
        this.emitter = em;
        this.dumperOptions = dumps;
        this.scalarOptions = option;
        this.representer = sweetheart;
        // A fixed per-instance label returned by toString().
        identity = "Yaml:" + System.identityHashCode(this);
    }

    /**
     * Serializes each object of the iterator as a document into the writer.
     */
    private void writeDocument(Iterator<? extends Object> dt, Writer output, Tag tag) {
        // An IOException from the writer is rethrown as the unchecked YAMLException.
        Serializer sz = new Serializer(new UnicodeWriter(output, this.dumperOptions), this.representer,
                this.dumperOptions, tag);
        try {
            sz.open();
            // Every element becomes its own document between open() and close().
            while (dt.hasNext()) {
                sz.serialize(emitter.represent(dt.next()));
            }
            sz.close();
        } catch (IOException ioe) {
            throw new YAMLException(ioe);
        }
    }

    /**
     * Serialize a Java object into a YAML string.
     *
     * @param data
     *            Java object to be Serialized to YAML
     * @return YAML String
     */
    public String dump(Object data) {
        // Always dumps in block style, whatever the emitter's current default.
        return dumpWithStyle(data, Tag.ROOT, DumperOptions.FlowStyle.BLOCK);
    }

    /**
     * Serialize a Java object into a YAML string.
     *
     * @param data
     *            Java object to be Serialized to YAML
     * @param rootTag tag passed to the serializer
     * @param flowStyle flow style used for this call, or null to keep the current one
     * @return YAML String
     */
    public String dumpWithStyle(Object data, Tag rootTag, DumperOptions.FlowStyle flowStyle) {
        // The caller's style applies to this call only. The previous default is restored
        // afterwards, so concurrent dumps on one instance interfere.
        DumperOptions.FlowStyle defaultFlowStyle = emitter.getDefaultFlowStyle();
        if (flowStyle != null) {
            emitter.setDefaultFlowStyle(flowStyle);
        }
        // A single-element list yields exactly one YAML document.
        List<Object> list = new ArrayList<Object>(1);
        list.add(data);
        StringWriter buffer = new StringWriter();
        try {
            writeDocument(list.iterator(), buffer, rootTag);
        } finally {
            emitter.setDefaultFlowStyle(defaultFlowStyle);
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return identity;
    }
}
