/*
 * Decodes cycling power measurement packets into per-measurement data snapshots and hands each one
 * to its own listener set. processPacket first lets CrankRevsHelper handle the packet, then sends
 * either CPMM packet type to processPacket_CPMM_Packet. That method holds the ML lock while it
 * picks a time base, updates the running integrator and accumulators, stores a fresh snapshot,
 * queues a notification and registers the matching capability. The public getters read the same
 * snapshots under the same lock. Listener registration uses copy-on-write sets and never takes the
 * lock.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.Angle;
import com.prinonor.common.datatypes.Energy;
import com.prinonor.common.datatypes.Force;
import com.prinonor.common.datatypes.Power;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.datatypes.Torque;
import com.prinonor.common.datatypes.Work;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.BikeDeadSpotAngles;
import com.prinonor.connector.capabilities.BikeEnergy;
import com.prinonor.connector.capabilities.BikeExtremeMagnitudes;
import com.prinonor.connector.capabilities.BikePedalPowerBalance;
import com.prinonor.connector.capabilities.BikePedalPowerContribution;
import com.prinonor.connector.capabilities.BikePower;
import com.prinonor.connector.capabilities.BikeTorque;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.RawData;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.prinonor.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns cycling power measurement packets into bike power, torque, balance, energy and related
 * capability data and notifies the registered listeners.
 */
public class CPMM_Helper extends CrankRevsHelper
        implements
            BikeTorque,
            BikePower,
            BikePedalPowerContribution,
            BikePedalPowerBalance,
            BikeDeadSpotAngles,
            BikeEnergy,
            BikeExtremeMagnitudes,
            RawData
{

    private static final Logger L = new Logger("CPMM_Helper");

    /**
     * Holds all decoding state and the latest snapshots; every read or write of these fields
     * happens inside synchronized (ML), so a getter never sees a packet half applied.
     */
    private static class MustLock {
        // -1 until the first packet; 1 = crank revs tick time, 2 = packet time
        int timeSrc = -1;

        /**
         * Created on the first packet that carries crank revs, from that packet's tick rollover
         * and ticks-per-second values. It is then fed each tick count with the packet time and
         * supplies the time base while timeSrc is 1.
         */
        WFTimestamp3 crankRevsTime;
        /**
         * Seeded by the first packet's watts and time; its accumulated events are reported as work
         * in joules, since watts integrated per second give joules.
         */
        Integrator integratorWatts;
        /**
         * Turns the packet's wrapping kilojoule counter into a running total, using the extended
         * packet's energy rollover constant.
         */
        CodedValueAccumulator accumBikeEnergy;
        /**
         * Turns the packet's wrapping torque counter, in 1/32 Nm, into a running total, using the
         * packet's torque rollover constant.
         */
        CodedValueAccumulator accumTorque_1_32Nm;

        /**
         * Each snapshot stays null until the first packet carrying that measurement, and each
         * getter returns it as stored, so callers get null before then.
         */
        BikeDeadSpotAngles.Data dataBikeDeadSpotAngles;
        BikeEnergy.Data dataBikeEnergy;
        BikeExtremeMagnitudes.Data dataBikeExtremeMagnitudes;

        BikePower.Data dataBikePower;
        BikeTorque.Data dataBikeTorque;
        BikePedalPowerBalance.Data dataBikePedalPowerBalance;
        BikePedalPowerContribution.Data dataBikePedalPowerContribution;

        RawData.Data dataRaw;
    }
    /**
     * Copy-on-write sets let a posted notification iterate while listeners are added or removed on
     * other threads. Adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<BikeDeadSpotAngles.Listener> listenersBikeDeadSpotAngles = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BikeEnergy.Listener> listenersBikeEnergy = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener> listenersBikeExtremeMagnitudes = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<BikePedalPowerBalance.Listener> listenersBikePedalPowerBalance = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BikePedalPowerContribution.Listener> listenersBikePedalPowerContribution = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BikePower.Listener> listenersBikePower = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BikeTorque.Listener> listenersBikeTorque = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<RawData.Listener> listenersRawData = new CopyOnWriteArraySet<>();

    private final MustLock ML = new MustLock();

    /**
     * The observer goes straight to the superclass; no state here depends on it.
     */
    public CPMM_Helper(CharacteristicHelper.Observer o) {
        super(o);
    }

    @Override
    public void addListener(BikeDeadSpotAngles.Listener l) {
        this.listenersBikeDeadSpotAngles.add(l);
    }

    @Override
    public void addListener(BikeEnergy.Listener l) {
        this.listenersBikeEnergy.add(l);
    }

    @Override
    public void addListener(BikeExtremeMagnitudes.Listener l) {
        this.listenersBikeExtremeMagnitudes.add(l);
    }

    @Override
    public void addListener(BikePedalPowerBalance.Listener l) {
        this.listenersBikePedalPowerBalance.add(l);
    }

    @Override
    public void addListener(BikePedalPowerContribution.Listener l) {
        this.listenersBikePedalPowerContribution.add(l);
    }

    @Override
    public void addListener(BikePower.Listener l) {
        this.listenersBikePower.add(l);
    }

    @Override
    public void addListener(BikeTorque.Listener l) {
        this.listenersBikeTorque.add(l);
    }

    @Override
    public void addListener(RawData.Listener l) {
        this.listenersRawData.add(l);
    }

    /**
     * The total is in 1/32 Nm, so 64 means 2 Nm. It returns 0 until a packet with accumulated
     * torque has created the accumulator.
     */
    public long getAccumTorque_1_32Nm() {
        synchronized (ML) {
            if (ML.accumTorque_1_32Nm != null) {
                return ML.accumTorque_1_32Nm.getAccumulatedValue();
            }
        }
        return 0;
    }

    @Override
    public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
        synchronized (this.ML) {
            return this.ML.dataBikeDeadSpotAngles;
        }
    }

    @Override
    public BikeEnergy.Data getBikeEnergyData() {
        synchronized (this.ML) {
            return this.ML.dataBikeEnergy;
        }
    }

    @Override
    public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
        synchronized (this.ML) {
            return this.ML.dataBikeExtremeMagnitudes;
        }
    }

    @Override
    public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
        synchronized (this.ML) {
            return this.ML.dataBikePedalPowerBalance;
        }
    }

    @Override
    public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
        synchronized (this.ML) {
            return this.ML.dataBikePedalPowerContribution;
        }
    }

    @Override
    public BikePower.Data getBikePowerData() {
        synchronized (this.ML) {
            return this.ML.dataBikePower;
        }
    }

    @Override
    public BikeTorque.Data getBikeTorqueData() {
        synchronized (this.ML) {
            return this.ML.dataBikeTorque;
        }
    }

    @Override
    public RawData.Data getRawData() {
        synchronized (this.ML) {
            return this.ML.dataRaw;
        }
    }

    /**
     * Returns 0 before the first CPMM packet; afterwards it gives the latest reported power, cast
     * to int.
     */
    public int getPowerWatts() {
        synchronized (this.ML) {
            if (this.ML.dataBikePower != null) {
                return (int)this.ML.dataBikePower.getPower().asWatts();
            }
        }
        return 0;
    }

    @Override
    public void processPacket(final Packet p) {
        super.processPacket(p);
        if (p.isType(Packet.Type.CPMM_StandardPacket) || p.isType(Packet.Type.CPMM_WahooPacket)) {
            this.processPacket_CPMM_Packet((CPMM_Packet) p);
        }
    }

    @Override
    public void removeListener(BikeDeadSpotAngles.Listener l) {
        this.listenersBikeDeadSpotAngles.remove(l);
    }

    @Override
    public void removeListener(BikeEnergy.Listener l) {
        this.listenersBikeEnergy.remove(l);
    }

    @Override
    public void removeListener(BikeExtremeMagnitudes.Listener l) {
        this.listenersBikeExtremeMagnitudes.remove(l);
    }

    @Override
    public void removeListener(BikePedalPowerBalance.Listener l) {
        this.listenersBikePedalPowerBalance.remove(l);
    }

    @Override
    public void removeListener(BikePedalPowerContribution.Listener l) {
        this.listenersBikePedalPowerContribution.remove(l);
    }

    @Override
    public void removeListener(BikePower.Listener l) {
        this.listenersBikePower.remove(l);
    }

    @Override
    public void removeListener(BikeTorque.Listener l) {
        this.listenersBikeTorque.remove(l);
    }

    @Override
    public void removeListener(RawData.Listener l) {
        this.listenersRawData.remove(l);
    }

    /**
     * Every notify method follows this pattern. It logs, posts nothing when the set is empty, and
     * otherwise posts one runnable to mCallbackHandler. The runnable walks the set when it runs,
     * so it reaches the listeners registered at that moment, not those registered at posting time.
     */
    private void notifyBikeDeadSpotAnglesData(final BikeDeadSpotAngles.Data d) {
        L.v("notifyBikeDeadSpotAnglesData", d);
        if (!this.listenersBikeDeadSpotAngles.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeDeadSpotAngles.Listener l : CPMM_Helper.this.listenersBikeDeadSpotAngles) {
                        l.onBikeDeadSpotAnglesData(d);
                    }
                }
            });
        }
    }

    private void notifyBikeEnergyData(final BikeEnergy.Data d) {
        L.v("notifyBikeEnergyData", d);
        if (!this.listenersBikeEnergy.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeEnergy.Listener l : CPMM_Helper.this.listenersBikeEnergy) {
                        l.onBikeEnergyData(d);
                    }
                }
            });
        }
    }

    private void notifyBikeExtremeMagnitudesData(final BikeExtremeMagnitudes.Data d) {
        L.v("notifyBikeExtremeMagnitudesData", d);
        if (!this.listenersBikeExtremeMagnitudes.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeExtremeMagnitudes.Listener l : CPMM_Helper.this.listenersBikeExtremeMagnitudes) {
                        l.onBikeExtremeMagnitudesData(d);
                    }
                }
            });
        }
    }

    /**
     * Called for every CPMM packet, so power listeners get one update per packet.
     */
    private void notifyBikePowerData(final BikePower.Data d) {
        L.v("notifyBikePowerData", d);
        if (!this.listenersBikePower.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePower.Listener l : CPMM_Helper.this.listenersBikePower) {
                        l.onBikePowerData(d);
                    }
                }
            });
        }
    }

    /**
     * Raw data goes out for every CPMM packet, whatever optional fields it carries.
     */
    private void notifyRawData(final RawData.Data d) {
            L.v("notifyRawData", d);
            if (!this.listenersRawData.isEmpty()) {
                this.mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RawData.Listener l : CPMM_Helper.this.listenersRawData) {
                            l.onRawData(d);
                        }
                    }
                });
            }
    }

    private void notifyBikePedalPowerContributionData(final BikePedalPowerContribution.Data d) {
        L.v("notifyBikePedalPowerContributionData", d);
        if (!this.listenersBikePedalPowerContribution.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalPowerContribution.Listener l : CPMM_Helper.this.listenersBikePedalPowerContribution) {
                        l.onBikePedalPowerContributionData(d);
                    }
                }
            });
        }
    }

    private void notifyBikePedalPowerBalanceData(final BikePedalPowerBalance.Data d) {
        L.v("notifyBikePedalPowerBalanceData", d);
        if (!this.listenersBikePedalPowerBalance.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalPowerBalance.Listener l : CPMM_Helper.this.listenersBikePedalPowerBalance) {
                        l.onBikePedalPowerBalanceData(d);
                    }
                }
            });
        }
    }

    private void notifyBikeTorqueData(final BikeTorque.Data d) {
        L.v("notifyBikeTorqueData", d);
        if (!this.listenersBikeTorque.isEmpty()) {
            this.mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeTorque.Listener l : CPMM_Helper.this.listenersBikeTorque) {
                        l.onBikeTorqueData(d);
                    }
                }
            });
        }
    }

    /**
     * Each packet produces a power and a raw data snapshot. Balance, contribution, torque and the
     * extended-only snapshots are produced only when their flags are set. All snapshots from one
     * packet share the same TimeInstant.
     */
    private void processPacket_CPMM_Packet(CPMM_Packet p) {
        synchronized (this.ML) {
            long deviceTimeMs = p.getTimeMs();
            TimeInstant ti = p.getTime();

            int intPowerW = p.getPowerWatts();
            // timeMs is the time base for the integrator and both accumulators; timeSrc records
            // which source it came from.
            long timeMs = 0;
            int timeSrc = 0;

            // Prefer the crank revs tick time when the packet carries it
            if (p.hasCrankRevs()) {
                // The crank revs timestamp keeps its state across packets. It is built only once,
                // so later rollover or rate values in packets are not applied.
                if (this.ML.crankRevsTime == null) {
                    this.ML.crankRevsTime = new WFTimestamp3(p.getCrankRevsTickRolloverMs(), p.getCrankRevsTicksPerSecond(), "crankRevs-pwr");
                }
                this.ML.crankRevsTime.updateTimestamp(p.getCrankRevsTicks(), deviceTimeMs);
                timeMs = this.ML.crankRevsTime.getCurrentDeviceTimeMs();
                timeSrc = 1;
            } else {
                // Without crank revs, the packet's own time becomes the time base.
                timeMs = deviceTimeMs;
                timeSrc = 2;
            }

            // A change of source is logged as an error but still adopted, and the integrator and
            // accumulators carry on with the new base. For example, crank revs in the first packet
            // and none in a later one logs a change from 1 to 2.
            if (this.ML.timeSrc != -1 && this.ML.timeSrc != timeSrc) {
                L.e("processPacket_CPMM_Packet TIME SRC changed from", this.ML.timeSrc,  "to", timeSrc);
            } else if (this.ML.timeSrc == -1) {
                L.v("processPacket_CPMM_Packet using time source", timeSrc);
            }
            this.ML.timeSrc = timeSrc;

            // The first packet only seeds the integrator with its watts and time; later packets
            // register a new rate at their own timeMs.
            if (this.ML.integratorWatts == null) {
                this.ML.integratorWatts = new Integrator(Integrator.RateType.PER_SECOND, intPowerW, timeMs);
            } else {
                this.ML.integratorWatts.registerRate(intPowerW, timeMs);
            }

            Power power = Power.fromWatts(intPowerW);
            Work w = Work.fromJoules(this.ML.integratorWatts.getAccumulatedEvents());
            // Power, work and timeMs are shared with the balance and contribution snapshots built
            // below.
            this.ML.dataBikePower = new BikePower.Data(ti, power, w, timeMs);

            this.notifyBikePowerData(this.ML.dataBikePower);

            // Registered on every CPMM packet; repeat registrations are left to the superclass.
            this.registerCapability(Capability.CapabilityType.BikePower);

            // Balance needs the packet flag. Contribution additionally needs
            // isPowerBalanceKnownLeft to be true and reuses the same percent.
            if (p.hasPedalPowerBalance()) {
                float fpow = p.getPedalPowerBalancePercent();

                this.ML.dataBikePedalPowerBalance = new BikePedalPowerBalance.Data(ti, power, w, timeMs, fpow);
                this.notifyBikePedalPowerBalanceData(this.ML.dataBikePedalPowerBalance);
                this.registerCapability(Capability.CapabilityType.BikePedalPowerBalance);

                if (p.isPowerBalanceKnownLeft()) {
                    this.ML.dataBikePedalPowerContribution = new BikePedalPowerContribution.Data(ti, power, w, timeMs, fpow);
                    this.notifyBikePedalPowerContributionData(this.ML.dataBikePedalPowerContribution);
                    this.registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
                }
            }

            if (p.hasAccumulatedTorque()) {
                int intTorque_1_32Nm = p.getAccumulatedTorque_1_32Nm();
                // The first torque value only seeds the accumulator. Later values are registered
                // with timeMs so the accumulator can handle counter rollover and track its period.
                if (this.ML.accumTorque_1_32Nm == null) {
                    this.ML.accumTorque_1_32Nm = new CodedValueAccumulator(
                            intTorque_1_32Nm, timeMs, CPMM_Packet.ROLLOVER_ACCUMULATED_TORQUE
                    );
                } else {
                    this.ML.accumTorque_1_32Nm.registerValue(intTorque_1_32Nm, timeMs);
                }
                // The total is converted from 1/32 Nm, so an accumulated 3200 gives 100 Nm. The
                // period is taken from the accumulator's own span.
                long intAt = this.ML.accumTorque_1_32Nm.getAccumulatedValue();
                // The accumulator counts in 1/32 Nm
                Torque torque = Torque.fromNewtonMeters(intAt / 32.0);
                TimePeriod tp = TimePeriod.fromMs(this.ML.accumTorque_1_32Nm.getAccumulationPeriodMs());
                this.ML.dataBikeTorque = new BikeTorque.Data(ti, torque, tp, p.getAccumulatedTorqueSource());
                this.notifyBikeTorqueData(this.ML.dataBikeTorque);
                this.registerCapability(Capability.CapabilityType.BikeTorque);
            }

            // The torque here is read without checking hasAccumulatedTorque, so raw data carries
            // whatever the packet returns even when that flag is false. Crank revs come from the
            // packet and the last field is always 0.
            int intTorque_1_32Nm = p.getAccumulatedTorque_1_32Nm();
            int intRealCrankRevs = p.getCrankRevs();
            this.ML.dataRaw = new RawData.Data(ti, intPowerW, intTorque_1_32Nm, intRealCrankRevs, 0);
            this.notifyRawData(this.ML.dataRaw);
            this.registerCapability(Capability.CapabilityType.BikePowerRawData);

            // Extended packet types carry additional measurements
            if (p instanceof CPMMS_Packet) {
                CPMMS_Packet cpmmsp = (CPMMS_Packet) p;

                boolean adsaTop = cpmmsp.hasDeadSpotAngleTop();
                boolean adsaBottom = cpmmsp.hasDeadSpotAngleBottom();
                // Both angles are read whenever either flag is set, but only a flagged one becomes
                // an Angle and the other is passed as null.
                if (adsaTop || adsaBottom) {
                    int uds1 = cpmmsp.getDeadSpotAngleTopDegrees();
                    int uds2 = cpmmsp.getDeadSpotAngleBottomDegrees();

                    Angle sda1 = adsaTop ? Angle.fromDegrees(uds1) : null;
                    Angle sda2 = adsaBottom ? Angle.fromDegrees(uds2) : null;

                    this.ML.dataBikeDeadSpotAngles = new BikeDeadSpotAngles.Data(ti, sda1, sda2);
                    this.notifyBikeDeadSpotAnglesData(this.ML.dataBikeDeadSpotAngles);
                    this.registerCapability(Capability.CapabilityType.BikeDeadSpotAngles);
                }

                if (cpmmsp.hasAccumulatedEnergy()) {
                    int intEnergyKj = cpmmsp.getAccumulatedEnergyKilojoules();
                    // Like torque, the first energy value seeds the accumulator and later ones are
                    // registered against timeMs. The kilojoule total becomes Energy together with
                    // the accumulation period.
                    if (this.ML.accumBikeEnergy == null) {
                        this.ML.accumBikeEnergy = new CodedValueAccumulator(intEnergyKj, timeMs, CPMMS_Packet.ROLLOVER_ACCUMULATED_ENERGY);
                    } else {
                        this.ML.accumBikeEnergy.registerValue(intEnergyKj, timeMs);
                    }

                    Energy energy = Energy.fromKilojoules(this.ML.accumBikeEnergy.getAccumulatedValue());
                    TimePeriod tp = TimePeriod.fromMs(this.ML.accumBikeEnergy.getAccumulationPeriodMs());
                    this.ML.dataBikeEnergy = new BikeEnergy.Data(ti, energy, tp);
                    this.notifyBikeEnergyData(this.ML.dataBikeEnergy);
                    this.registerCapability(Capability.CapabilityType.BikeEnergy);
                }

                boolean hasEAngles = cpmmsp.hasExtremeAngles();
                boolean hasEForces = cpmmsp.hasExtremeForceMagnitudes();
                boolean hasETorques = cpmmsp.hasExtremeTorqueMagnitudes();
                // A snapshot is built when any of the three pairs is present. Each max/min pair is
                // null unless its own flag is set, so listeners must handle a mix of present and
                // null pairs.
                if (hasEAngles || hasEForces || hasETorques) {
                    int uemaxa = cpmmsp.getExtremeAngleMaxDegrees();
                    int uemina = cpmmsp.getExtremeAngleMinDegrees();

                    int uemaxfm = cpmmsp.getExtremeForceMagnitudeMaxNewtons();
                    int ueminfm = cpmmsp.getExtremeForceMagnitudeMinNewtons();

                    double uemaxtm = cpmmsp.getExtremeTorqueMagnitudeMaxNm();
                    double uemintm = cpmmsp.getExtremeTorqueMagnitudeMinNm();

                    Angle eMaxAngle = hasEAngles ? Angle.fromDegrees(uemaxa) : null;
                    Angle eMinAngle = hasEAngles ? Angle.fromDegrees(uemina) : null;

                    Force eMaxForce = hasEForces ? Force.fromNewtons(uemaxfm) : null;
                    Force eMinForce = hasEForces ? Force.fromNewtons(ueminfm) : null;

                    Torque eMaxTorque = hasETorques ? Torque.fromNewtonMeters(uemaxtm) : null;
                    Torque eMinTorque = hasETorques ? Torque.fromNewtonMeters(uemintm) : null;
                    this.ML.dataBikeExtremeMagnitudes = new BikeExtremeMagnitudes.Data(
                            ti,
                            eMaxAngle, eMinAngle,
                            eMaxForce, eMinForce,
                            eMaxTorque, eMinTorque
                    );
                    this.notifyBikeExtremeMagnitudesData(this.ML.dataBikeExtremeMagnitudes);
                    this.registerCapability(Capability.CapabilityType.BikeExtremeMagnitudes);
                }
            }
        }
    }

    /**
     * Empties the superclass listeners and all eight sets here. Stored snapshots, the integrator
     * and the accumulators are kept, so the getters still return the last values.
     */
    @Override
    protected void clearListeners() {
        super.clearListeners();
        this.listenersBikeDeadSpotAngles.clear();
        this.listenersBikeEnergy.clear();
        this.listenersBikeExtremeMagnitudes.clear();
        this.listenersBikePower.clear();
        this.listenersBikeTorque.clear();
        this.listenersBikePedalPowerBalance.clear();
        this.listenersBikePedalPowerContribution.clear();
        this.listenersRawData.clear();
    }
}
