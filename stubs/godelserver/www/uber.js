// Stand-in for the remote uber script (stubs/godelserver serves it): shows the browser's messages.
function showMessage(text) {
  document.getElementById("message").textContent = text;
}
