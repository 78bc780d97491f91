/*
 * Describes a switcher status message and its kotlinx.serialization plumbing. CpsSwitcherStatus
 * holds the raw status JSON array and a timestamp, while the nested TallyState (preview and
 * program source lists) and Tally (node, path, state) are serializable records of their own. Each
 * type has a serializer singleton, built in a static block that registers its element names in
 * index order and exposed through INSTANCE and the Companion's serializer(). Decoding reads fields
 * either in sequential mode or through an index loop, records each field read as a bit, and hands
 * the mask to a constructor that rejects any missing field. Encoding writes every field in index
 * order.
 */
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
    /**
     * Serialized under the name status, not statusList, because the descriptor registers index 0
     * as status; its elements are kept as untyped JSON values.
     */
    private final JsonArray statusList;
    private final long timestamp;
    /**
     * Static entry point whose serializer() returns CpsSwitcherStatusSerializer.INSTANCE each
     * time.
     */
    public static final Companion Companion = new Companion(null);

    @Serializable
    public static final class TallyState {
        /**
         * Read and written under the key preview_sources; like program_sources, it is required
         * when decoding.
         */
        private final List<String> previewSources;
        private final List<String> programSources;
        /**
         * serializer() on this Companion returns TallyStateSerializer.INSTANCE.
         */
        public static final Companion Companion = new Companion(null);

        /**
         * A single instance is created in the static block below behind a private constructor, and
         * the descriptor is built with that same instance as its serializer.
         */
        public static final class TallyStateSerializer implements GeneratedSerializer<TallyState> {
            /**
             * INSTANCE and descriptor are both assigned in the static block, so class
             * initialization sets them before outside code can read them.
             */
            public static final TallyStateSerializer INSTANCE;
            private static final PluginGeneratedSerialDescriptor descriptor;

            private TallyStateSerializer() {
            }

            static {
                TallyStateSerializer tallyStateSerializer = new TallyStateSerializer();
                INSTANCE = tallyStateSerializer;
                // The element count 2 matches the two addElement calls that follow, and the false
                // argument marks each element as not optional.
                PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus.TallyState", tallyStateSerializer, 2);
                // Registration order fixes the field indices used in deserialize(): preview_sources is 0 and
                // program_sources is 1. Each index sets bit 1 << index in the seen-field mask.
                serialDescriptor.addElement("preview_sources", false);
                serialDescriptor.addElement("program_sources", false);
                descriptor = serialDescriptor;
            }

            @Override
            public SerialDescriptor getDescriptor() {
                return descriptor;
            }

            @Override
            public KSerializer<?>[] typeParametersSerializers() {
                // TallyState has no type parameters, so the library default is used.
                return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
            }

            @Override
            public KSerializer<?>[] childSerializers() {
                // One serializer per element in index order, both for lists of strings.
                return new KSerializer[]{new ArrayListSerializer(StringSerializer.INSTANCE), new ArrayListSerializer(StringSerializer.INSTANCE)};
            }

            @Override
            public TallyState deserialize(Decoder decoder) {
                Object previewSources;
                int seenMask;
                Intrinsics.checkNotNullParameter(decoder, "decoder");
                SerialDescriptor descriptor2 = getDescriptor();
                CompositeDecoder input = decoder.beginStructure(descriptor2);
                Object programSources = null;
                // In sequential mode the decoder reads every element in index order without
                // reporting indices, so both lists are read and the mask is set to 3 directly.
                if (input.decodeSequentially()) {
                    previewSources = input.decodeSerializableElement(descriptor2, 0, new ArrayListSerializer(StringSerializer.INSTANCE), null);
                    programSources = input.decodeSerializableElement(descriptor2, 1, new ArrayListSerializer(StringSerializer.INSTANCE), null);
                    seenMask = 3;
                } else {
                    previewSources = null;
                    int readMask = 0;
                    boolean reading = true;
                    // Reads fields in whatever order decodeElementIndex() yields them until -1, and any index other
                    // than 0 or 1 throws UnknownFieldException. A repeated index overwrites the earlier value and
                    // ORs in the same bit again, so duplicates never change the mask.
                    while (reading) {
                        int index = input.decodeElementIndex(descriptor2);
                        if (index == -1) {
                            reading = false;
                        } else if (index == 0) {
                            previewSources = input.decodeSerializableElement(descriptor2, 0, new ArrayListSerializer(StringSerializer.INSTANCE), previewSources);
                            readMask |= 1;
                        } else if (index == 1) {
                            programSources = input.decodeSerializableElement(descriptor2, 1, new ArrayListSerializer(StringSerializer.INSTANCE), programSources);
                            readMask |= 2;
                        } else {
                            throw new UnknownFieldException(index);
                        }
                    }
                    seenMask = readMask;
                }
                // endStructure runs before the constructor, so a missing-field exception is raised
                // only after the decoder has finished the structure.
                input.endStructure(descriptor2);
                // previewSources stays null when its key never appeared, and the constructor's
                // mask check then throws before such a null can be stored.
                return new TallyState(seenMask, (List) previewSources, (List) programSources, null);
            }

            @Override
            public void serialize(Encoder encoder, TallyState value) {
                // Writes both lists under indices 0 and 1, the same indices deserialize reads, so
                // serialize output decodes back to an equal TallyState.
                CompositeEncoder output = encoder.beginStructure(descriptor);
                output.encodeSerializableElement(descriptor, 0, new ArrayListSerializer<>(StringSerializer.INSTANCE), value.previewSources);
                output.encodeSerializableElement(descriptor, 1, new ArrayListSerializer<>(StringSerializer.INSTANCE), value.programSources);
                output.endStructure(descriptor);
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public final KSerializer<TallyState> serializer() {
                return TallyStateSerializer.INSTANCE;
            }
        }

        /**
         * Takes the seen-field mask from deserialize; the marker argument is passed as null and is
         * not read here.
         */
        public TallyState(int seenMask, List previewSources, List programSources, SerializationConstructorMarker marker) {
            // Bit 0 marks preview_sources and bit 1 program_sources, so 3 means both were seen.
            // Any other mask, such as 1 when only preview_sources arrived, is passed to throwMissingFieldException
            // along with the expected 3.
            if (3 != (seenMask & 3)) {
                PluginExceptionsKt.throwMissingFieldException(seenMask, 3, TallyStateSerializer.INSTANCE.getDescriptor());
            }
            // Fields are assigned only after the mask check passes.
            this.previewSources = previewSources;
            this.programSources = programSources;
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
            // Intrinsics.areEqual is null-safe and otherwise uses List.equals, so both the order
            // and the contents of the sources matter.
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
            // Combines the two list hashes with the factor 31, so equal TallyState objects get
            // equal hashes, as equals requires.
            return (this.previewSources.hashCode() * 31) + this.programSources.hashCode();
        }

        @Override
        public String toString() {
            return "TallyState(preview_sources=" + this.previewSources + ", program_sources=" + this.programSources + ")";
        }
    }

    @Serializable
    public static final class Tally {
        /**
         * Serialized as node, path and state at indices 0, 1 and 2, all of them required.
         */
        private final String node;
        private final String path;
        private final TallyState state;
        public static final Companion Companion = new Companion(null);

        public static final class TallySerializer implements GeneratedSerializer<Tally> {
            public static final TallySerializer INSTANCE;
            private static final PluginGeneratedSerialDescriptor descriptor;

            private TallySerializer() {
            }

            static {
                // Registration order fixes the indices: node is 0, path 1 and state 2, which map
                // to mask bits 1, 2 and 4.
                TallySerializer tallySerializer = new TallySerializer();
                INSTANCE = tallySerializer;
                PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus.Tally", tallySerializer, 3);
                serialDescriptor.addElement("node", false);
                serialDescriptor.addElement("path", false);
                serialDescriptor.addElement("state", false);
                descriptor = serialDescriptor;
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
                // Child serializers in index order; state reuses the TallyState serializer
                // singleton.
                return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, TallyState.TallyStateSerializer.INSTANCE};
            }

            @Override
            public Tally deserialize(Decoder decoder) {
                String node;
                String path;
                int seenMask;
                Intrinsics.checkNotNullParameter(decoder, "decoder");
                SerialDescriptor descriptor2 = getDescriptor();
                CompositeDecoder input = decoder.beginStructure(descriptor2);
                Object state = null;
                // Sequential mode reads all three fields in order and sets the mask to 7, that is
                // bits 1, 2 and 4.
                if (input.decodeSequentially()) {
                    node = input.decodeStringElement(descriptor2, 0);
                    path = input.decodeStringElement(descriptor2, 1);
                    state = input.decodeSerializableElement(descriptor2, 2, TallyState.TallyStateSerializer.INSTANCE, null);
                    seenMask = 7;
                } else {
                    boolean reading = true;
                    seenMask = 0;
                    path = null;
                    node = null;
                    // Each index sets its own bit: node 1, path 2, state 4. A record with node and
                    // state but no path leaves the mask at 5, which the constructor rejects.
                    while (reading) {
                        int index = input.decodeElementIndex(descriptor2);
                        if (index == -1) {
                            reading = false;
                        } else if (index == 0) {
                            node = input.decodeStringElement(descriptor2, 0);
                            seenMask |= 1;
                        } else if (index == 1) {
                            path = input.decodeStringElement(descriptor2, 1);
                            seenMask |= 2;
                        } else if (index == 2) {
                            state = input.decodeSerializableElement(descriptor2, 2, TallyState.TallyStateSerializer.INSTANCE, state);
                            seenMask |= 4;
                        } else {
                            throw new UnknownFieldException(index);
                        }
                    }
                }
                input.endStructure(descriptor2);
                // Strings and state that were never read stay null here and are refused by the
                // constructor's mask check.
                return new Tally(seenMask, node, path, (TallyState) state, null);
            }

            @Override
            public void serialize(Encoder encoder, Tally value) {
                CompositeEncoder output = encoder.beginStructure(descriptor);
                // node and path are written as plain strings, and state as a nested structure
                // through the TallyState serializer.
                output.encodeStringElement(descriptor, 0, value.node);
                output.encodeStringElement(descriptor, 1, value.path);
                output.encodeSerializableElement(descriptor, 2, TallyState.TallyStateSerializer.INSTANCE, value.state);
                output.endStructure(descriptor);
            }
        }

        /**
         * serializer() on this Companion returns TallySerializer.INSTANCE.
         */
        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public final KSerializer<Tally> serializer() {
                return TallySerializer.INSTANCE;
            }
        }

        /**
         * Receives the mask built by TallySerializer.deserialize; the marker argument is not read.
         */
        public Tally(int seenMask, String node, String path, TallyState state, SerializationConstructorMarker marker) {
            // All three bits are required. A record missing only state yields 3, which differs
            // from 7 and goes to throwMissingFieldException.
            if (7 != (seenMask & 7)) {
                PluginExceptionsKt.throwMissingFieldException(seenMask, 7, TallySerializer.INSTANCE.getDescriptor());
            }
            this.node = node;
            this.path = path;
            this.state = state;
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
            // Compares node, then path, then state with null-safe equality, leaving the nested
            // comparison to TallyState.equals.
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
            // Computes ((node * 31) + path) * 31 + state from the three hashes, relying on
            // TallyState.hashCode for the last term.
            return (((this.node.hashCode() * 31) + this.path.hashCode()) * 31) + this.state.hashCode();
        }

        @Override
        public String toString() {
            return "Tally(node=" + this.node + ", path=" + this.path + ", state=" + this.state + ")";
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
            // Two elements, status at index 0 and timestamp at index 1, both required.
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus", cpsSwitcherStatusSerializer, 2);
            serialDescriptor.addElement("status", false);
            serialDescriptor.addElement("timestamp", false);
            descriptor = serialDescriptor;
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
            // JsonArraySerializer only works with a JSON encoder or decoder, so this class
            // round-trips through the Json format only.
            return new KSerializer[]{JsonArraySerializer.INSTANCE, LongSerializer.INSTANCE};
        }

        @Override
        public CpsSwitcherStatus deserialize(Decoder decoder) {
            Object statusList;
            long timestamp;
            int seenMask;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor2);
            Object readStatusList = null;
            // Sequential mode reads the array and then the long, and sets the mask to 3.
            if (input.decodeSequentially()) {
                statusList = input.decodeSerializableElement(descriptor2, 0, JsonArraySerializer.INSTANCE, null);
                timestamp = input.decodeLongElement(descriptor2, 1);
                seenMask = 3;
            } else {
                // timestamp starts at 0; if its key never arrives the mask lacks bit 2 and the
                // constructor throws, so this 0 never reaches an instance.
                long readTimestamp = 0;
                int readMask = 0;
                boolean reading = true;
                while (reading) {
                    int index = input.decodeElementIndex(descriptor2);
                    if (index == -1) {
                        reading = false;
                    } else if (index == 0) {
                        readStatusList = input.decodeSerializableElement(descriptor2, 0, JsonArraySerializer.INSTANCE, readStatusList);
                        readMask |= 1;
                    } else if (index == 1) {
                        // A repeated timestamp key replaces the earlier value, since
                        // decodeLongElement takes no previous value.
                        readTimestamp = input.decodeLongElement(descriptor2, 1);
                        readMask |= 2;
                    } else {
                        throw new UnknownFieldException(index);
                    }
                }
                seenMask = readMask;
                // Copies the loop results into the variables shared with the sequential branch.
                statusList = readStatusList;
                timestamp = readTimestamp;
            }
            input.endStructure(descriptor2);
            // The marker is passed as null, and the constructor does not read it.
            return new CpsSwitcherStatus(seenMask, (JsonArray) statusList, timestamp, null);
        }

        @Override
        public void serialize(Encoder encoder, CpsSwitcherStatus value) {
            CompositeEncoder output = encoder.beginStructure(descriptor);
            // Writes the array under status and the long under timestamp, in index order.
            output.encodeSerializableElement(descriptor, 0, JsonArraySerializer.INSTANCE, value.statusList);
            output.encodeLongElement(descriptor, 1, value.timestamp);
            output.endStructure(descriptor);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<CpsSwitcherStatus> serializer() {
            return CpsSwitcherStatusSerializer.INSTANCE;
        }
    }

    /**
     * Example: a message that carries only timestamp gives mask 2, and 2 & 3 is 2 rather than 3,
     * so the missing-field exception is thrown before any field is set.
     */
    public CpsSwitcherStatus(int seenMask, JsonArray statusList, long timestamp, SerializationConstructorMarker marker) {
        if (3 != (seenMask & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 3, CpsSwitcherStatusSerializer.INSTANCE.getDescriptor());
        }
        this.statusList = statusList;
        this.timestamp = timestamp;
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
        // The status arrays are compared with null-safe equality, which defers to JsonArray
        // equality of their elements; the timestamps are then compared by value.
        if (!Intrinsics.areEqual(this.statusList, cpsSwitcherStatus.statusList)) {
            return false;
        }
        if (this.timestamp == cpsSwitcherStatus.timestamp) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the timestamp's two halves, and the array hash is multiplied by 31
        // before it is added.
        return (this.statusList.hashCode() * 31) + Long.hashCode(this.timestamp);
    }

    @Override
    public String toString() {
        return "CpsSwitcherStatus(statusList=" + this.statusList + ", timestamp=" + this.timestamp + ")";
    }
}
