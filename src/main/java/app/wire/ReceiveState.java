package app.wire;

// Where TerminalProtocol.receiveFrame stands in reading one frame
enum ReceiveState {
    STATE_INITIAL,
    STATE_LEN_RECVED,
    STATE_DATA_RECVED
}
