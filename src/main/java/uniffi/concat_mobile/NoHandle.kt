package uniffi.concat_mobile

// Stateless placeholder object.
public object NoHandle
