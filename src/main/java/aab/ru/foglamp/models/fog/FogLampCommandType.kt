/*
 * Maps each fog lamp command to the numeric Long code the rest of the program reads through
 * `code`. Codes come from three sources: fixed hex constants, a constant picked by an index for
 * SetSpeed and SetAngleWheel, and entries of BuildConfig.arrCode read by position. A caller picks
 * a subtype and reads `code`. Out-of-range input throws NotImplementedError when the command
 * object is created.
 */
package aab.ru.foglamp.models.fog

import aab.ru.foglamp.BuildConfig

sealed class FogLampCommandType{
    /**
     * The index selects the code, so index 1 gives 0x7001. Any index outside 0..2 throws when the
     * instance is constructed, before the command is used.
     */
    data class SetSpeed(val index:Int):FogLampCommandType(){
        override val code: Long = when(index){
                0->0x7000
                1->0x7001
                2->0x7002
                else->throw NotImplementedError()
            }
    }
    /**
     * Uses the same index scheme as SetSpeed, based at 0x6000.
     */
    data class SetAngleWheel(val index: Int):FogLampCommandType(){
        override val code: Long = when(index){
                0->0x6000
                1->0x6001
                2->0x6002
                else->throw NotImplementedError()
            }
    }


    data object SetDelayOffRelay:FogLampCommandType(){
        override val code: Long
            get() = 0x4000
    }
    data object SetNight:FogLampCommandType(){
        override val code: Long
            get() = 0x4002
    }
    data object SetReverse:FogLampCommandType(){
        override val code: Long
            get() = 0x4001
    }
    data object SetDelayReconnect:FogLampCommandType(){
        override val code: Long
            get() = 0x4003
    }
    data object SetCountReconnect:FogLampCommandType(){
        override val code: Long
            get() = 0x4004
    }
    data object RESET:FogLampCommandType(){
        override val code: Long
            get() = 0x9999
    }

    data object RelayLeftControl:FogLampCommandType(){
        override val code: Long
            get() =0x1000 /*Включить-выключить реле 1*/
    }

    data object RelayRightControl:FogLampCommandType(){
        override val code: Long
            get() =0x1001 /*Включить-выключить реле 2*/
    }

    data object RelayBothControl:FogLampCommandType(){
        override val code: Long
            get() =0x1002 /*Включить-выключить оба реле*/
    }


    /**
     * The code is read from BuildConfig.arrCode when the object is first initialized. Entries 0 to
     * 4 back SetSSIDDefault through ResetMAC, so a shorter array makes the later objects throw on
     * first access.
     */
    data object SetSSIDDefault:FogLampCommandType(){
        override val code: Long = readCode(0)
    }

    data object SetSerialNumber:FogLampCommandType(){
        override val code: Long = readCode(1)
    }
    data object SetDate:FogLampCommandType(){
        override val code: Long = readCode(2)
    }
    data object SetMAC:FogLampCommandType(){
        override val code: Long = readCode(3)
    }
    data object ResetMAC:FogLampCommandType(){
        override val code: Long = readCode(4)
    }
    /**
     * Update is the only command that declares extra constants, and they are written in decimal.
     */
    data object Update:FogLampCommandType(){
        const val UPDATE_NOT_MODE=61986
        const val UPDATE_PACK_NUMBER=61440
        const val UPDATE_END=63897
        const val UPDATE_ERROR=61713
        override val code: Long
            get() = 65244
    }


    data object SetDefault:FogLampCommandType(){
        override val code: Long
            get() = 0x8000
    }
    data object SetSSID:FogLampCommandType(){
        override val code: Long
            get() = 0x2000
    }

    abstract val code:Long
    /**
     * Returns arrCode[index]. getOrNull yields null past the end, which turns into
     * NotImplementedError.
     */
    fun readCode(index:Int):Long{
        return BuildConfig.arrCode.getOrNull(index)?:throw NotImplementedError()
    }
}
