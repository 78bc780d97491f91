package tally.data;

import aa.a1_2;
import aa.b1_2;
import aa.l1_2;
import aa.p1_2;
import aa.q0_2;
import aa.y_2;

import java.util.List;

import k9.j_2;
import k9.q_2;

import w9.h_2;
import w9.m_2;

import y9.f_2;

/**
 * Two required fields, status and timestamp. The constructor checks a bit mask of the fields
 * actually read and passes any incomplete mask to a1_2.a.
 */
@h_2
public final class CpsSwitcherStatus {
    private final ba.b_2 statusList;
    private final long timestamp;
    public static final Companion Companion = new Companion((j_2) null);

    @h_2
    public static final class TallyState {
        private final List<String> previewSources;
        private final List<String> programSources;
        public static final Companion Companion = new Companion((j_2) null);

        public static final class TallyStateSerializer implements y_2<TallyState> {
            public static final TallyStateSerializer INSTANCE;
            private static final b1_2 descriptor;

            private TallyStateSerializer() {
            }

            static {
                // INSTANCE is created before the descriptor because the descriptor is built with a
                // reference to this same serializer.
                TallyStateSerializer tallyStateSerializer = new TallyStateSerializer();
                INSTANCE = tallyStateSerializer;
                b1_2 b1_2Var = new b1_2("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus.TallyState", tallyStateSerializer, 2);
                // Registration order fixes the field indices used in b(): preview_sources is 0 and
                // program_sources is 1. Each index sets bit 1 << index in the seen-field mask.
                b1_2Var.n("preview_sources", false);
                b1_2Var.n("program_sources", false);
                descriptor = b1_2Var;
            }

            @Override
            public f_2 a() {
                return descriptor;
            }

            @Override
            public w9.b_2<?>[] c() {
                return y_2.a_2.a(this);
            }

            @Override
            public w9.b_2<?>[] d() {
                p1_2 p1_2Var = p1_2.a;
                // One entry per field, in the same order as the names registered in the static
                // block.
                return new w9.b_2[]{new aa.f_2(p1_2Var), new aa.f_2(p1_2Var)};
            }

            @Override
            public TallyState b(z9.c_2 c_2Var) {
                Object obj;
                int i10;
                q_2.e(c_2Var, "decoder");
                f_2 descriptor2 = a();
                z9.b_2 t10 = c_2Var.t(descriptor2);
                Object obj2 = null;
                // On this path both fields are read directly by index. The mask is set to 3
                // without tracking, so the constructor check always passes.
                if (t10.w()) {
                    obj = t10.o(descriptor2, 0, new aa.f_2(p1_2.a), (Object) null);
                    obj2 = t10.o(descriptor2, 1, new aa.f_2(p1_2.a), (Object) null);
                    i10 = 3;
                } else {
                    obj = null;
                    int i11 = 0;
                    boolean z10 = true;
                    // Reads fields in whatever order n() yields them until -1, and any index other
                    // than 0 or 1 throws m_2. A repeated index overwrites the earlier value and
                    // ORs in the same bit again, so duplicates never change the mask.
                    while (z10) {
                        int n10 = t10.n(descriptor2);
                        if (n10 == -1) {
                            z10 = false;
                        } else if (n10 == 0) {
                            // The value read so far is passed back in as the last argument.
                            obj = t10.o(descriptor2, 0, new aa.f_2(p1_2.a), obj);
                            i11 |= 1;
                        } else if (n10 == 1) {
                            obj2 = t10.o(descriptor2, 1, new aa.f_2(p1_2.a), obj2);
                            i11 |= 2;
                        } else {
                            throw new m_2(n10);
                        }
                    }
                    i10 = i11;
                }
                t10.g(descriptor2);
                return new TallyState(i10, (List) obj, (List) obj2, (l1_2) null);
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(j_2 j_2Var) {
                this();
            }

            public final w9.b_2<TallyState> serializer() {
                return TallyStateSerializer.INSTANCE;
            }
        }

        public TallyState(int i10, List list, List list2, l1_2 l1_2) {
            // Bit 0 marks preview_sources and bit 1 program_sources, so 3 means both were seen.
            // Any other mask, such as 1 when only preview_sources arrived, is passed to a1_2.a
            // along with the expected 3.
            if (3 != (i10 & 3)) {
                a1_2.a(i10, 3, TallyStateSerializer.INSTANCE.a());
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
            if (!q_2.a(this.previewSources, tallyState.previewSources)) {
                return false;
            }
            if (!q_2.a(this.programSources, tallyState.programSources)) {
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

    @h_2
    public static final class Tally {
        private final String node;
        private final String path;
        private final TallyState state;
        public static final Companion Companion = new Companion((j_2) null);

        public static final class TallySerializer implements y_2<Tally> {
            public static final TallySerializer INSTANCE;
            private static final b1_2 descriptor;

            private TallySerializer() {
            }

            static {
                TallySerializer tallySerializer = new TallySerializer();
                INSTANCE = tallySerializer;
                // Three fields, so a fully read Tally has mask 7: bit 0 for node, bit 1 for path
                // and bit 2 for state.
                b1_2 b1_2Var = new b1_2("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus.Tally", tallySerializer, 3);
                b1_2Var.n("node", false);
                b1_2Var.n("path", false);
                b1_2Var.n("state", false);
                descriptor = b1_2Var;
            }

            @Override
            public f_2 a() {
                return descriptor;
            }

            @Override
            public w9.b_2<?>[] c() {
                return y_2.a_2.a(this);
            }

            @Override
            public w9.b_2<?>[] d() {
                p1_2 p1_2Var = p1_2.a;
                return new w9.b_2[]{p1_2Var, p1_2Var, TallyState.TallyStateSerializer.INSTANCE};
            }

            @Override
            public Tally b(z9.c_2 c_2Var) {
                String str;
                String str2;
                int i10;
                q_2.e(c_2Var, "decoder");
                f_2 descriptor2 = a();
                z9.b_2 t10 = c_2Var.t(descriptor2);
                Object obj = null;
                // Same fixed-mask shortcut as in TallyState, here with all three bits set: 7.
                if (t10.w()) {
                    String e10 = t10.e(descriptor2, 0);
                    String e11 = t10.e(descriptor2, 1);
                    Object o10 = t10.o(descriptor2, 2, TallyState.TallyStateSerializer.INSTANCE, (Object) null);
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
                        int n10 = t10.n(descriptor2);
                        if (n10 == -1) {
                            z10 = false;
                        } else if (n10 == 0) {
                            str = t10.e(descriptor2, 0);
                            i10 |= 1;
                        } else if (n10 == 1) {
                            str2 = t10.e(descriptor2, 1);
                            i10 |= 2;
                        } else if (n10 == 2) {
                            obj = t10.o(descriptor2, 2, TallyState.TallyStateSerializer.INSTANCE, obj);
                            i10 |= 4;
                        } else {
                            throw new m_2(n10);
                        }
                    }
                }
                t10.g(descriptor2);
                return new Tally(i10, str, str2, (TallyState) obj, (l1_2) null);
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(j_2 j_2Var) {
                this();
            }

            public final w9.b_2<Tally> serializer() {
                return TallySerializer.INSTANCE;
            }
        }

        public Tally(int i10, String str, String str2, TallyState tallyState, l1_2 l1_2) {
            // All three bits are required. A record missing only state yields 3, which differs
            // from 7 and goes to a1_2.a.
            if (7 != (i10 & 7)) {
                a1_2.a(i10, 7, TallySerializer.INSTANCE.a());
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
            if (!q_2.a(this.node, tally.node)) {
                return false;
            }
            if (!q_2.a(this.path, tally.path)) {
                return false;
            }
            if (!q_2.a(this.state, tally.state)) {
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

    public static final class CpsSwitcherStatusSerializer implements y_2<CpsSwitcherStatus> {
        public static final CpsSwitcherStatusSerializer INSTANCE;
        private static final b1_2 descriptor;

        private CpsSwitcherStatusSerializer() {
        }

        static {
            CpsSwitcherStatusSerializer cpsSwitcherStatusSerializer = new CpsSwitcherStatusSerializer();
            INSTANCE = cpsSwitcherStatusSerializer;
            b1_2 b1_2Var = new b1_2("jp.co.draratro.promobile.zero.common.tally.data.CpsSwitcherStatus", cpsSwitcherStatusSerializer, 2);
            b1_2Var.n("status", false);
            b1_2Var.n("timestamp", false);
            descriptor = b1_2Var;
        }

        @Override
        public f_2 a() {
            return descriptor;
        }

        @Override
        public w9.b_2<?>[] c() {
            return y_2.a_2.a(this);
        }

        @Override
        public w9.b_2<?>[] d() {
            return new w9.b_2[]{ba.c_2.a, q0_2.a};
        }

        @Override
        public CpsSwitcherStatus b(z9.c_2 c_2Var) {
            Object obj;
            long j10;
            int i10;
            q_2.e(c_2Var, "decoder");
            f_2 descriptor2 = a();
            z9.b_2 t10 = c_2Var.t(descriptor2);
            Object obj2 = null;
            if (t10.w()) {
                obj = t10.o(descriptor2, 0, ba.c_2.a, (Object) null);
                j10 = t10.j(descriptor2, 1);
                i10 = 3;
            } else {
                // timestamp starts at 0 until index 1 is read. If it never arrives, bit 1 stays
                // clear, so a missing timestamp shows up as mask 1 rather than as a silent 0.
                long j11 = 0;
                int i11 = 0;
                boolean z10 = true;
                while (z10) {
                    int n10 = t10.n(descriptor2);
                    if (n10 == -1) {
                        z10 = false;
                    } else if (n10 == 0) {
                        obj2 = t10.o(descriptor2, 0, ba.c_2.a, obj2);
                        i11 |= 1;
                    } else if (n10 == 1) {
                        j11 = t10.j(descriptor2, 1);
                        i11 |= 2;
                    } else {
                        throw new m_2(n10);
                    }
                }
                // Copies the loop results into the variables shared with the direct-read path
                // above.
                long j12 = j11;
                i10 = i11;
                obj = obj2;
                j10 = j12;
            }
            t10.g(descriptor2);
            return new CpsSwitcherStatus(i10, (ba.b_2) obj, j10, (l1_2) null);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(j_2 j_2Var) {
            this();
        }

        public final w9.b_2<CpsSwitcherStatus> serializer() {
            return CpsSwitcherStatusSerializer.INSTANCE;
        }
    }

    public CpsSwitcherStatus(int i10, ba.b_2 b_2Var, long j10, l1_2 l1_2) {
        // Same rule as TallyState: bit 0 (status) and bit 1 (timestamp) must both be set.
        if (3 != (i10 & 3)) {
            a1_2.a(i10, 3, CpsSwitcherStatusSerializer.INSTANCE.a());
        }
        this.statusList = b_2Var;
        this.timestamp = j10;
    }

    public final ba.b_2 getStatusList() {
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
        if (!q_2.a(this.statusList, cpsSwitcherStatus.statusList)) {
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
        ba.b_2 b_2Var = this.statusList;
        long j10 = this.timestamp;
        return "CpsSwitcherStatus(statusList=" + b_2Var + ", timestamp=" + j10 + ")";
    }
}
