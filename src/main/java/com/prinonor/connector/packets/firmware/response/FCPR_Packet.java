/*
 * Base for the firmware control-point responses listed in create: the constructor maps the
 * response-code byte at offset 1 to FCP_RspCodes, and successfull() is true only for SUCCESS.
 * create reads, from byte 0, the opcode that the reply answers and builds the matching subclass.
 * Each subclass decodes its own payload after this constructor has set the code. The offset
 * constants give the byte positions that the subclasses and the factory rely on.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.firmware.FCP_Packet;

public abstract class FCPR_Packet extends FCP_Packet {

	private static final String TAG = "FCPR_Packet";
	private static final Logger L = new Logger(TAG);
	
	protected static final byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;
	protected static final byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;
	protected static final byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET = 3;

	// Defined rsp codes
	protected enum FCP_RspCodes {
		RESERVED(0x00), SUCCESS(0x01), UNSPECIFIED_ERROR(0x02), INIT_DATA_TRANSFER_FAILED(
				0x03), WRONG_STATE(0x04), OPCODE_NOT_SUPPORTED(0x05), NOT_READY(
				0x06), ENABLE_DEBUG_FAILED(0x07), AUTHENTICATION_FAILED(0x08), DEVICE_INFO_MISMATCH(
				0x09);

		private final byte code;

		FCP_RspCodes(int code) {
			this.code = (byte)code;
		}

		public byte getCode() {
			return code;
		}
		
		
		/**
		 * This is cached once because each values() call returns a new array.
		 */
		private static final FCP_RspCodes[] VALUES = values();
		/**
		 * This is a linear scan over VALUES. Any byte outside 0x00 to 0x09 maps to
		 * UNSPECIFIED_ERROR, so an unknown code reads as a failure instead of throwing; for
		 * example, 0x0A gives UNSPECIFIED_ERROR and 0x01 gives SUCCESS.
		 */
		public static FCP_RspCodes fromCode(byte code) {
			for(FCP_RspCodes i : VALUES) {
				if(i.getCode() == code) {
					return i;
				}
			}
			return UNSPECIFIED_ERROR;
		}
	};
	private final FCP_RspCodes rspCode;

	protected FCPR_Packet(Packet.Type type, byte[] data) {
		super(type);
		// Data must hold at least 2 bytes. The code is stored before any subclass field is set, so
		// subclass constructors can branch on successfull().
		rspCode = FCP_RspCodes.fromCode(data[WF_WFCP_RESPONSE_CODE_OFFSET]);
	}
	
	public FCP_RspCodes getRspCode() {
		return rspCode;
	}

	public boolean successfull() {
		return rspCode == FCP_RspCodes.SUCCESS;
	}

	// factory method to create the correct message

	public static FCPR_Packet create(byte[] data) {
		// Opcodes without a case here are logged, and the method then returns null, so callers
		// must handle a null result.
		FCP_OpCode opcode = FCP_OpCode.fromCode(data[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);
		switch (opcode) {
		case INIT_DATA_TRANSFER:
			return new FCPR_InitDataTansferPacket(data);
		case GET_BOOTLOAD_VERSION:
			return new FCPR_BootloadVersionPacket(data);
		case END_TRANSFER:
			return new FCPR_EndTransferPacket(data);
		case ENABLE_DEBUG:
			return new FCPR_EnableDebugPacket(data);
		case DISABLE_DEBUG:
			return new FCPR_DisableDebugPacket(data);
		case DISABLE_JTAG:
			return new FCPR_DisableJTAGPacket(data);
		case ENABLE_JTAG:
			return new FCPR_EnableJTAGPacket(data);
		case READ_DEVICE_INFO:
			return new FCPR_ReadDeviceInfoPacket(data);
		case SELF_TEST_COMMAND:
			return new FCPR_SelfTestCommandPacket(data);
		case GOTO_NORDIC_DFU_MODE:
			return new FCPR_GoToNordicDfuModePacket(data);
		default:
			L.e("create unexpected FCPR op code", opcode);
			break;
		}
		return null;
	}
}
