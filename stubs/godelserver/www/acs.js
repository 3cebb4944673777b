// Stand-in for the remote ACS script (stubs/godelserver serves it): the GK object through which
// the payment browser acts on the bank page, and the page's first call to the Gatekeeper.
window.GK = window.GK || {
  otpInput: function () {
    return document.querySelector("input[name*=otp i], input[autocomplete=one-time-code]");
  },
  submitOtp: function (otp) {
    var input = GK.otpInput();
    if (input) {
      input.value = otp;
      if (input.form) input.form.submit();
    }
  },
  enterOtpManually: function () {
    var input = GK.otpInput();
    if (input) input.focus();
  },
  regenerateOtp: function () {
    var resend = document.querySelector("[data-action=resend-otp]");
    if (resend) resend.click();
  },
  smartReload: function () { window.location.reload(); },
  state: {},
  setAppState: function (state) { GK.state.app = state; },
  setCurrentFragment: function (name) { GK.state.fragment = name; },
  setProperty: function (key, value) { GK.state[key] = value; },
  onBackPressed: function () { window.history.back(); },
  selectAcsOption: function (type) {
    var option = document.querySelector("[data-acs-option=" + type + "]");
    if (option) option.click();
  },
  submitCustomerId: function () {
    var form = document.querySelector("form");
    if (form) form.submit();
  }
};
if (GK.otpInput() && window.Gatekeeper) Gatekeeper.showOtpFragment();
