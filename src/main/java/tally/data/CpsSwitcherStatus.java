package tally.data;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonArraySerializer;

/**
 * Two required fields, status and timestamp. The constructor checks a bit mask of the fields
 * actually read and passes any incomplete mask to throwMissingFieldException.
 */
@Serializable
public final class CpsSwitcherStatus {
    private final JsonArray statusList;
    private final long timestamp;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    @Serializable
    public static final class TallyState {
        private final List<String> previewSources;
        private final List<String> programSources;
        public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

        public static final class TallyStateSerializer implements GeneratedSerializer<TallyState> {
            public static final TallyStateSerializer INSTANCE;
            private static final PluginGeneratedSerialDescriptor descriptor;

            private TallyStateSerializer() {
            }

            static {
                // INSTANCE is created before the descriptor because the descriptor is built with a
                // reference to this same serializer.
                TallyStateSerializer tallyStateSerializer = new TallyStateSerializer();
                INSTANCE = tallyStateSerializer;
                PluginGeneratedSerialDescriptor b1_2Var = new PluginGeneratedSerialDescriptor("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus.TallyState", tallyStateSerializer, 2);
                // Registration order fixes the field indices used in deserialize(): preview_sources is 0 and
                // program_sources is 1. Each index sets bit 1 << index in the seen-field mask.
                b1_2Var.addElement("preview_sources", false);
                b1_2Var.addElement("program_sources", false);
                descriptor = b1_2Var;
            }

            @Override
            public SerialDescriptor getDescriptor() {
                return descriptor;
            }

            @Override
            public KSerializer<?>[] typeParametersSerializers() {
                return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
            }

            @Override
            public KSerializer<?>[] childSerializers() {
                StringSerializer p1_2Var = StringSerializer.INSTANCE;
                // One entry per field, in the same order as the names registered in the static
                // block.
                return new KSerializer[]{new ArrayListSerializer(p1_2Var), new ArrayListSerializer(p1_2Var)};
            }

            @Override
            public TallyState deserialize(Decoder c_2Var) {
                Object obj;
                int i10;
                Intrinsics.checkNotNullParameter(c_2Var, "decoder");
                SerialDescriptor descriptor2 = getDescriptor();
                CompositeDecoder t10 = c_2Var.beginStructure(descriptor2);
                Object obj2 = null;
                // On this path both fields are read directly by index. The mask is set to 3
                // without tracking, so the constructor check always passes.
                if (t10.decodeSequentially()) {
                    obj = t10.decodeSerializableElement(descriptor2, 0, new ArrayListSerializer(StringSerializer.INSTANCE), (Object) null);
                    obj2 = t10.decodeSerializableElement(descriptor2, 1, new ArrayListSerializer(StringSerializer.INSTANCE), (Object) null);
                    i10 = 3;
                } else {
                    obj = null;
                    int i11 = 0;
                    boolean z10 = true;
                    // Reads fields in whatever order decodeElementIndex() yields them until -1, and any index other
                    // than 0 or 1 throws UnknownFieldException. A repeated index overwrites the earlier value and
                    // ORs in the same bit again, so duplicates never change the mask.
                    while (z10) {
                        int n10 = t10.decodeElementIndex(descriptor2);
                        if (n10 == -1) {
                            z10 = false;
                        } else if (n10 == 0) {
                            // The value read so far is passed back in as the last argument.
                            obj = t10.decodeSerializableElement(descriptor2, 0, new ArrayListSerializer(StringSerializer.INSTANCE), obj);
                            i11 |= 1;
                        } else if (n10 == 1) {
                            obj2 = t10.decodeSerializableElement(descriptor2, 1, new ArrayListSerializer(StringSerializer.INSTANCE), obj2);
                            i11 |= 2;
                        } else {
                            throw new UnknownFieldException(n10);
                        }
                    }
                    i10 = i11;
                }
                t10.endStructure(descriptor2);
                return new TallyState(i10, (List) obj, (List) obj2, (SerializationConstructorMarker) null);
            }

            @Override
            public void serialize(Encoder encoder, TallyState value) {
                CompositeEncoder output = encoder.beginStructure(descriptor);
                output.encodeSerializableElement(descriptor, 0, new ArrayListSerializer<>(StringSerializer.INSTANCE), value.previewSources);
                output.encodeSerializableElement(descriptor, 1, new ArrayListSerializer<>(StringSerializer.INSTANCE), value.programSources);
                output.endStructure(descriptor);
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker j_2Var) {
                this();
            }

            public final KSerializer<TallyState> serializer() {
                return TallyStateSerializer.INSTANCE;
            }
        }

        public TallyState(int i10, List list, List list2, SerializationConstructorMarker l1_2) {
            // Bit 0 marks preview_sources and bit 1 program_sources, so 3 means both were seen.
            // Any other mask, such as 1 when only preview_sources arrived, is passed to throwMissingFieldException
            // along with the expected 3.
            if (3 != (i10 & 3)) {
                PluginExceptionsKt.throwMissingFieldException(i10, 3, TallyStateSerializer.INSTANCE.getDescriptor());
            }
            this.previewSources = list;
            this.programSources = list2;
        }

        public final List<String> getPreviewSources() {
            return this.previewSources;
        }

        public final List<String> getProgramSources() {
            return this.programSources;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TallyState)) {
                return false;
            }
            TallyState tallyState = (TallyState) obj;
            if (!Intrinsics.areEqual(this.previewSources, tallyState.previewSources)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.programSources, tallyState.programSources)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Both lists are dereferenced, so hashCode throws NullPointerException if either is
            // null.
            return (this.previewSources.hashCode() * 31) + this.programSources.hashCode();
        }

        @Override
        public String toString() {
            List list = this.previewSources;
            List list2 = this.programSources;
            return "TallyState(preview_sources=" + list + ", program_sources=" + list2 + ")";
        }
    }

    @Serializable
    public static final class Tally {
        private final String node;
        private final String path;
        private final TallyState state;
        public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

        public static final class TallySerializer implements GeneratedSerializer<Tally> {
            public static final TallySerializer INSTANCE;
            private static final PluginGeneratedSerialDescriptor descriptor;

            private TallySerializer() {
            }

            static {
                TallySerializer tallySerializer = new TallySerializer();
                INSTANCE = tallySerializer;
                // Three fields, so a fully read Tally has mask 7: bit 0 for node, bit 1 for path
                // and bit 2 for state.
                PluginGeneratedSerialDescriptor b1_2Var = new PluginGeneratedSerialDescriptor("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus.Tally", tallySerializer, 3);
                b1_2Var.addElement("node", false);
                b1_2Var.addElement("path", false);
                b1_2Var.addElement("state", false);
                descriptor = b1_2Var;
            }

            @Override
            public SerialDescriptor getDescriptor() {
                return descriptor;
            }

            @Override
            public KSerializer<?>[] typeParametersSerializers() {
                return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
            }

            @Override
            public KSerializer<?>[] childSerializers() {
                StringSerializer p1_2Var = StringSerializer.INSTANCE;
                return new KSerializer[]{p1_2Var, p1_2Var, TallyState.TallyStateSerializer.INSTANCE};
            }

            @Override
            public Tally deserialize(Decoder c_2Var) {
                String str;
                String str2;
                int i10;
                Intrinsics.checkNotNullParameter(c_2Var, "decoder");
                SerialDescriptor descriptor2 = getDescriptor();
                CompositeDecoder t10 = c_2Var.beginStructure(descriptor2);
                Object obj = null;
                // Same fixed-mask shortcut as in TallyState, here with all three bits set: 7.
                if (t10.decodeSequentially()) {
                    String e10 = t10.decodeStringElement(descriptor2, 0);
                    String e11 = t10.decodeStringElement(descriptor2, 1);
                    Object o10 = t10.decodeSerializableElement(descriptor2, 2, TallyState.TallyStateSerializer.INSTANCE, (Object) null);
                    str = e10;
                    str2 = e11;
                    i10 = 7;
                    obj = o10;
                } else {
                    boolean z10 = true;
                    i10 = 0;
                    str2 = null;
                    str = null;
                    while (z10) {
                        int n10 = t10.decodeElementIndex(descriptor2);
                        if (n10 == -1) {
                            z10 = false;
                        } else if (n10 == 0) {
                            str = t10.decodeStringElement(descriptor2, 0);
                            i10 |= 1;
                        } else if (n10 == 1) {
                            str2 = t10.decodeStringElement(descriptor2, 1);
                            i10 |= 2;
                        } else if (n10 == 2) {
                            obj = t10.decodeSerializableElement(descriptor2, 2, TallyState.TallyStateSerializer.INSTANCE, obj);
                            i10 |= 4;
                        } else {
                            throw new UnknownFieldException(n10);
                        }
                    }
                }
                t10.endStructure(descriptor2);
                return new Tally(i10, str, str2, (TallyState) obj, (SerializationConstructorMarker) null);
            }

            @Override
            public void serialize(Encoder encoder, Tally value) {
                CompositeEncoder output = encoder.beginStructure(descriptor);
                output.encodeStringElement(descriptor, 0, value.node);
                output.encodeStringElement(descriptor, 1, value.path);
                output.encodeSerializableElement(descriptor, 2, TallyState.TallyStateSerializer.INSTANCE, value.state);
                output.endStructure(descriptor);
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker j_2Var) {
                this();
            }

            public final KSerializer<Tally> serializer() {
                return TallySerializer.INSTANCE;
            }
        }

        public Tally(int i10, String str, String str2, TallyState tallyState, SerializationConstructorMarker l1_2) {
            // All three bits are required. A record missing only state yields 3, which differs
            // from 7 and goes to throwMissingFieldException.
            if (7 != (i10 & 7)) {
                PluginExceptionsKt.throwMissingFieldException(i10, 7, TallySerializer.INSTANCE.getDescriptor());
            }
            this.node = str;
            this.path = str2;
            this.state = tallyState;
        }

        public final TallyState getState() {
            return this.state;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Tally)) {
                return false;
            }
            Tally tally = (Tally) obj;
            if (!Intrinsics.areEqual(this.node, tally.node)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.path, tally.path)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.state, tally.state)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // node, path and state are all dereferenced, so any null one makes this throw
            // NullPointerException.
            return (((this.node.hashCode() * 31) + this.path.hashCode()) * 31) + this.state.hashCode();
        }

        @Override
        public String toString() {
            String str = this.node;
            String str2 = this.path;
            TallyState tallyState = this.state;
            return "Tally(node=" + str + ", path=" + str2 + ", state=" + tallyState + ")";
        }
    }

    public static final class CpsSwitcherStatusSerializer implements GeneratedSerializer<CpsSwitcherStatus> {
        public static final CpsSwitcherStatusSerializer INSTANCE;
        private static final PluginGeneratedSerialDescriptor descriptor;

        private CpsSwitcherStatusSerializer() {
        }

        static {
            CpsSwitcherStatusSerializer cpsSwitcherStatusSerializer = new CpsSwitcherStatusSerializer();
            INSTANCE = cpsSwitcherStatusSerializer;
            PluginGeneratedSerialDescriptor b1_2Var = new PluginGeneratedSerialDescriptor("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus", cpsSwitcherStatusSerializer, 2);
            b1_2Var.addElement("status", false);
            b1_2Var.addElement("timestamp", false);
            descriptor = b1_2Var;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            return new KSerializer[]{JsonArraySerializer.INSTANCE, LongSerializer.INSTANCE};
        }

        @Override
        public CpsSwitcherStatus deserialize(Decoder c_2Var) {
            Object obj;
            long j10;
            int i10;
            Intrinsics.checkNotNullParameter(c_2Var, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            CompositeDecoder t10 = c_2Var.beginStructure(descriptor2);
            Object obj2 = null;
            if (t10.decodeSequentially()) {
                obj = t10.decodeSerializableElement(descriptor2, 0, JsonArraySerializer.INSTANCE, (Object) null);
                j10 = t10.decodeLongElement(descriptor2, 1);
                i10 = 3;
            } else {
                // timestamp starts at 0 until index 1 is read. If it never arrives, bit 1 stays
                // clear, so a missing timestamp shows up as mask 1 rather than as a silent 0.
                long j11 = 0;
                int i11 = 0;
                boolean z10 = true;
                while (z10) {
                    int n10 = t10.decodeElementIndex(descriptor2);
                    if (n10 == -1) {
                        z10 = false;
                    } else if (n10 == 0) {
                        obj2 = t10.decodeSerializableElement(descriptor2, 0, JsonArraySerializer.INSTANCE, obj2);
                        i11 |= 1;
                    } else if (n10 == 1) {
                        j11 = t10.decodeLongElement(descriptor2, 1);
                        i11 |= 2;
                    } else {
                        throw new UnknownFieldException(n10);
                    }
                }
                // Copies the loop results into the variables shared with the direct-read path
                // above.
                long j12 = j11;
                i10 = i11;
                obj = obj2;
                j10 = j12;
            }
            t10.endStructure(descriptor2);
            return new CpsSwitcherStatus(i10, (JsonArray) obj, j10, (SerializationConstructorMarker) null);
        }

        @Override
        public void serialize(Encoder encoder, CpsSwitcherStatus value) {
            CompositeEncoder output = encoder.beginStructure(descriptor);
            output.encodeSerializableElement(descriptor, 0, JsonArraySerializer.INSTANCE, value.statusList);
            output.encodeLongElement(descriptor, 1, value.timestamp);
            output.endStructure(descriptor);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker j_2Var) {
            this();
        }

        public final KSerializer<CpsSwitcherStatus> serializer() {
            return CpsSwitcherStatusSerializer.INSTANCE;
        }
    }

    public CpsSwitcherStatus(int i10, JsonArray b_2Var, long j10, SerializationConstructorMarker l1_2) {
        // Same rule as TallyState: bit 0 (status) and bit 1 (timestamp) must both be set.
        if (3 != (i10 & 3)) {
            PluginExceptionsKt.throwMissingFieldException(i10, 3, CpsSwitcherStatusSerializer.INSTANCE.getDescriptor());
        }
        this.statusList = b_2Var;
        this.timestamp = j10;
    }

    public final JsonArray getStatusList() {
        return this.statusList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CpsSwitcherStatus)) {
            return false;
        }
        CpsSwitcherStatus cpsSwitcherStatus = (CpsSwitcherStatus) obj;
        if (!Intrinsics.areEqual(this.statusList, cpsSwitcherStatus.statusList)) {
            return false;
        }
        // Lists and timestamps must both match. An identical list with a different timestamp is
        // unequal.
        if (this.timestamp == cpsSwitcherStatus.timestamp) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits of the timestamp together.
        return (this.statusList.hashCode() * 31) + Long.hashCode(this.timestamp);
    }

    @Override
    public String toString() {
        JsonArray b_2Var = this.statusList;
        long j10 = this.timestamp;
        return "CpsSwitcherStatus(statusList=" + b_2Var + ", timestamp=" + j10 + ")";
    }
}
